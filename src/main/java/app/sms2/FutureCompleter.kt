package app.sms2

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** Hands the resolver the completer through which it completes the future later. */
fun interface FutureResolver {
    /** Returns a tag naming the operation, or null to keep the resolver's class as the tag. */
    fun attachCompleter(completer: FutureCompleter): Any?
}

class ResultFuture : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    fun setException(error: Throwable): Boolean = completeExceptionally(error)
}

class FutureCompleter {
    var tag: Any? = null
    var future: CompleterFuture? = null
    var resultFuture: ResultFuture? = null

    fun set(value: Any?): Boolean = resultFuture?.set(value) ?: false

    fun setException(error: Throwable): Boolean = resultFuture?.setException(error) ?: false
}

/** The future handed to the caller; cancelling it cancels the completer's result. */
class CompleterFuture(val completer: FutureCompleter) : Future<Any?> by completer.resultFuture!! {
    val delegate: ResultFuture = completer.resultFuture!!
}
