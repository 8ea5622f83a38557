package backcallback

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the host's back-invoked dispatcher to the callback once the host is created.
 */
class BackCallbackRegistrar(
    val callback: BackCallback,
    val host: BackDispatcherHost,
): LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        // Only ON_CREATE is handled, so the dispatcher is handed over once per creation and other
        // lifecycle events do nothing.
        if (event == Lifecycle.Event.ON_CREATE) {
            val dispatcher = host.onBackInvokedDispatcher
            callback.setOnBackInvokedDispatcher(dispatcher)
        }
    }

}
