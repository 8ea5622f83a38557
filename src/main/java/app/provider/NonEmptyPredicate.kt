/*
 * Shares a reusable function that tests whether a string is non-empty.
 */
package app.provider

object NonEmptyPredicate {
    val IS_NOT_EMPTY: (String) -> Boolean = String::isNotEmpty
}
