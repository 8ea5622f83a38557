/*
 * Lifecycle observer that reacts to one event: when ON_CREATE arrives, it reads the Activity's
 * dispatcher and passes it on; every other event is ignored.
 */
package backcallback

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the host's back-invoked dispatcher to its OnBackPressedDispatcher once the host is created.
 */
class BackCallbackRegistrar(
    val onBackPressedDispatcher: OnBackPressedDispatcher,
    val host: Activity,
): LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        // Every ON_CREATE that is delivered repeats the hand-off.
        if (event == Lifecycle.Event.ON_CREATE) {
            val dispatcher = host.onBackInvokedDispatcher
            onBackPressedDispatcher.setOnBackInvokedDispatcher(dispatcher)
        }
    }

}
