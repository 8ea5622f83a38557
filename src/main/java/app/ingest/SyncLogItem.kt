/*
 * Describes one ingested message for a sync log: its statuses, parsed fields, delivery attempt
 * count and last error.
 */
package app.ingest

data class SyncLogItem(
    val id: String,
    val providerId: String,
    val status: String,
    val parseStatus: String,
    val captureMode: String,
    val receivedAtEpochMs: Long,
    val sentAtEpochMs: Long?,
    val amount: String?,
    val currency: String?,
    val account: String?,
    val sender: String?,
    val attempts: Int,
    val lastErrorCode: String?,
    val lastHttpStatus: Int?,
)
