/*
 * Returns rows stuck in 'sending' to 'pending' when their last update is older than a cutoff.
 * Their update time is also refreshed. For example, with a cutoff of 5000 a row updated at 1000 is
 * reset and one updated at 6000 stays.
 */
package app.messagequeue

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

class RequeueStaleSendingTransaction(
    val updatedAtEpochMs: Long,
    val staleBeforeEpochMs: Long,
) : (SQLiteConnection) -> Any {
    override fun invoke(connection: SQLiteConnection): Any {
        val statement = connection.prepare(
            """
        UPDATE message_queue
        SET status = 'pending', updatedAtEpochMs = ?
        WHERE status = 'sending' AND updatedAtEpochMs < ?
        """,
        )
        try {
            // The refreshed time becomes the new updatedAtEpochMs, so a reset row is measured from
            // now on the next pass.
            statement.bindLong(1, updatedAtEpochMs)
            statement.bindLong(2, staleBeforeEpochMs)
            statement.step()
            // The changed-row count is read on the same connection right after step() and before
            // the statement is closed.
            return getTotalChangedRows(connection)
        } finally {
            statement.close()
        }
    }
}
