package app.sms2

import java.util.concurrent.Future

/** Cancels the wrapped future without interrupting it, whatever the completion cause. */
class FutureCancelAction(val future: Future<*>) : Function1<Throwable?, Unit> {
    override operator fun invoke(cause: Throwable?) {
        // The action runs even for a null cause, and never interrupts the future.
        future.cancel(false)
    }
}
