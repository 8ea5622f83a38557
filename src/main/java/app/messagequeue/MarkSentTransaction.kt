/*
 * Marks one queue row, found by id, as 'sent' in a single UPDATE, storing the HTTP status and send
 * time and clearing any earlier error code.
 */
package app.messagequeue

import androidx.sqlite.SQLiteConnection

class MarkSentTransaction(
    val lastHttpStatus: Int,
    val sentAtEpochMs: Long,
    val id: String,
) : (SQLiteConnection) -> Any {
    override fun invoke(connection: SQLiteConnection): Any {
        // Unlike the dead-letter update, this one leaves attempts unchanged.
        val statement = connection.prepare(
            """
        UPDATE message_queue
        SET status = 'sent', lastErrorCode = NULL, lastHttpStatus = ?,
            sentAtEpochMs = ?, updatedAtEpochMs = ?
        WHERE id = ?
        """,
        )
        try {
            statement.bindLong(1, lastHttpStatus.toLong())
            statement.bindLong(2, sentAtEpochMs)
            // The send time is bound twice, so sentAtEpochMs and updatedAtEpochMs end up equal.
            statement.bindLong(3, sentAtEpochMs)
            statement.bindText(4, id)
            statement.step()
        } finally {
            statement.close()
        }
        // Unit is returned even when no row had this id.
        return Unit
    }
}
