package work

import android.net.NetworkRequest
import androidx.work.Constraints
import androidx.work.NetworkType
import java.util.concurrent.TimeUnit

/** Builds stored constraints through WorkManager's public builder; a null request keeps only the type. */
fun Constraints(
    networkRequest: NetworkRequest?,
    networkType: NetworkType,
    requiresCharging: Boolean,
    requiresDeviceIdle: Boolean,
    requiresBatteryNotLow: Boolean,
    requiresStorageNotLow: Boolean,
    contentTriggerUpdateDelayMillis: Long,
    contentTriggerMaxDelayMillis: Long,
    contentUriTriggers: Set<Constraints.ContentUriTrigger>,
): Constraints {
    val builder = Constraints.Builder()
        .setRequiresCharging(requiresCharging)
        .setRequiresDeviceIdle(requiresDeviceIdle)
        .setRequiresBatteryNotLow(requiresBatteryNotLow)
        .setRequiresStorageNotLow(requiresStorageNotLow)
        .setTriggerContentUpdateDelay(contentTriggerUpdateDelayMillis, TimeUnit.MILLISECONDS)
        .setTriggerContentMaxDelay(contentTriggerMaxDelayMillis, TimeUnit.MILLISECONDS)
    // With a request, the type goes along with it. Without one, only the type is kept.
    if (networkRequest == null) builder.setRequiredNetworkType(networkType) else builder.setRequiredNetworkRequest(networkRequest, networkType)
    // Each trigger is re-added from its URI and descendant flag. An empty set adds no triggers.
    contentUriTriggers.forEach { builder.addContentUriTrigger(it.uri, it.isTriggeredForDescendants) }
    return builder.build()
}
