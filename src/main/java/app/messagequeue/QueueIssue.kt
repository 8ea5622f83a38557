/*
 * Holds one provider's queue status, its latest error details and update time.
 */
package app.messagequeue

data class QueueIssue(
    val providerId: String,
    val status: String,
    val lastErrorCode: String?,
    val lastHttpStatus: Int?,
    val updatedAtEpochMs: Long,
)
