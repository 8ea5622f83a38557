/*
 * Moves one queue row, found by id, to 'dead_letter' in a single UPDATE that counts one more
 * attempt and records the error code, optional HTTP status and update time; the instance runs as a
 * function of an open connection.
 */
package app.messagequeue

import androidx.sqlite.SQLiteConnection

class MarkDeadLetterTransaction(
    val errorCode: String,
    val httpStatus: Int?,
    val updatedAtEpochMs: Long,
    val id: String,
) : (SQLiteConnection) -> Any {
    override fun invoke(connection: SQLiteConnection): Any {
        val statement = connection.prepare(
            """
        UPDATE message_queue
        SET status = 'dead_letter', attempts = attempts + 1,
            lastErrorCode = ?, lastHttpStatus = ?,
            updatedAtEpochMs = ?
        WHERE id = ?
        """,
        )
        try {
            statement.bindText(1, errorCode)
            // A missing HTTP status is stored as SQL NULL rather than a number.
            if (httpStatus == null) statement.bindNull(2) else statement.bindLong(2, httpStatus.toLong())
            statement.bindLong(3, updatedAtEpochMs)
            statement.bindText(4, id)
            statement.step()
        } finally {
            statement.close()
        }
        // Unit is returned whether or not any row matched the id.
        return Unit
    }
}
