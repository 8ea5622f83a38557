package functions

typealias OneArgFunction = (Any?) -> Any?
