package futures

typealias CancellableFuture = java.util.concurrent.Future<*>
