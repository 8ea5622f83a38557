package androidx.room

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

// kind 18 prunes 'sent' rows and any other kind 'dead_letter' rows, keeping the newest 500 of
// that status; returns the number of rows deleted.
class PruneFinishedRows(val kind: Int) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int {
        val status = if (kind == 18) "sent" else "dead_letter"
        val statement = connection.prepare(
            """
        DELETE FROM message_queue
        WHERE status = ? AND id NOT IN (
            SELECT id FROM message_queue WHERE status = ?
            ORDER BY receivedAtEpochMs DESC, createdAtEpochMs DESC
            LIMIT 500
        )
        """,
        )
        try {
            statement.bindText(1, status)
            statement.bindText(2, status)
            statement.step()
            return getTotalChangedRows(connection)
        } finally {
            statement.close()
        }
    }
}
