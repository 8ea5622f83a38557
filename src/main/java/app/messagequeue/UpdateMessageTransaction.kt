/*
 * Overwrites the captured content of one queue row, found by id: payload, provider, parse status,
 * keys, capture fields and update time. The row is changed only while its status is 'pending' or
 * 'failed'. A row that is 'sending', 'sent' or in any other status is left as it is. status and
 * attempts are never touched. The caller gets back the count of changed rows: 1 when the row was
 * overwritten, and 0 when the id is missing or the row has moved past a retryable state.
 */
package app.messagequeue

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

class UpdateMessageTransaction(
    val encryptedPayload: String,
    val providerId: String,
    val parseStatus: String,
    val receivedAtEpochMs: Long,
    val physicalEventKey: String?,
    val sourceEventHash: String?,
    val captureKind: String,
    val captureMode: String,
    val updatedAtEpochMs: Long,
    val id: String,
) : (SQLiteConnection) -> Any {
    override fun invoke(connection: SQLiteConnection): Any {
        val statement = connection.prepare(
            """
        UPDATE message_queue
        SET encryptedPayload = ?,
            providerId = ?,
            parseStatus = ?,
            receivedAtEpochMs = ?,
            physicalEventKey = ?,
            sourceEventHash = ?,
            captureKind = ?,
            captureMode = ?,
            updatedAtEpochMs = ?
        WHERE id = ? AND status IN ('pending', 'failed')
        """,
        )
        try {
            statement.bindText(1, encryptedPayload)
            statement.bindText(2, providerId)
            statement.bindText(3, parseStatus)
            statement.bindLong(4, receivedAtEpochMs)
            // Nullable keys are bound as SQL NULL, so a cleared key wipes the stored value.
            if (physicalEventKey == null) statement.bindNull(5) else statement.bindText(5, physicalEventKey)
            if (sourceEventHash == null) statement.bindNull(6) else statement.bindText(6, sourceEventHash)
            statement.bindText(7, captureKind)
            statement.bindText(8, captureMode)
            statement.bindLong(9, updatedAtEpochMs)
            statement.bindText(10, id)
            statement.step()
            // The count is taken right after step() on the same connection, so it reflects this
            // UPDATE alone.
            return getTotalChangedRows(connection)
        } finally {
            statement.close()
        }
    }
}
