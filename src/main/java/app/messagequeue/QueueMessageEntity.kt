/*
 * Describes one stored queue message: its encrypted payload, provider, parse and delivery status,
 * retry counters and timestamps.
 */
package app.messagequeue

/**
 * The nullable fields, such as sentAtEpochMs and lastHttpStatus, have no value to hold until the
 * matching event has occurred.
 */
data class QueueMessageEntity(
    val id: String,
    val encryptedPayload: String,
    val providerId: String,
    val parseStatus: String,
    val receivedAtEpochMs: Long,
    val physicalEventKey: String?,
    val sourceEventHash: String?,
    val captureKind: String,
    val captureMode: String,
    val status: String,
    val attempts: Int,
    val nextAttemptAtEpochMs: Long,
    val lastErrorCode: String?,
    val lastHttpStatus: Int?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val sentAtEpochMs: Long?,
)
