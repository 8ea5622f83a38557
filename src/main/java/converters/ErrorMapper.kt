package converters

import android.net.NetworkRequest
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkTypeConverters
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

/** Maps WorkManager's stored column values back to their types. */
object ErrorMapper {
    fun toState(value: Int): WorkInfo.State = WorkTypeConverters.intToState(value)

    fun toBackoffPolicy(value: Int): BackoffPolicy = WorkTypeConverters.intToBackoffPolicy(value)

    fun toOutOfQuotaPolicy(value: Int): OutOfQuotaPolicy = WorkTypeConverters.intToOutOfQuotaPolicy(value)

    fun toNetworkType(value: Int): NetworkType = WorkTypeConverters.intToNetworkType(value)

    fun toContentUriTriggers(bytes: ByteArray): Set<Constraints.ContentUriTrigger> =
        WorkTypeConverters.byteArrayToSetOfTriggers(bytes)

    /**
     * The blob holds the transport count and types, then the capability count and capabilities,
     * as Java serialization ints; an empty blob means no request.
     */
    fun toNetworkRequest(bytes: ByteArray): NetworkRequest? {
        // An empty blob stands for no stored request, so this returns null rather than a request
        // with no transports or capabilities.
        if (bytes.isEmpty()) return null
        val builder = NetworkRequest.Builder()
        // Transports are read before capabilities. Each list is a count followed by that many
        // ints, so 1, t, 2, c1, c2 gives one transport and two capabilities.
        ObjectInputStream(ByteArrayInputStream(bytes)).use { input ->
            repeat(input.readInt()) { builder.addTransportType(input.readInt()) }
            repeat(input.readInt()) { builder.addCapability(input.readInt()) }
        }
        return builder.build()
    }
}
