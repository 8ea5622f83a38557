package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.messagequeue.QueueMessageEntity

// kind 22 loads the row whose sourceEventHash is argument, or null; any other kind deletes the
// row whose id is argument and gives the number of rows deleted.
class QueueRowAction(val argument: String, val kind: Int) : (SQLiteConnection) -> Any? {
    override fun invoke(connection: SQLiteConnection): Any? {
        val sql = if (kind == 22) {
            "SELECT * FROM message_queue WHERE sourceEventHash = ? LIMIT 1"
        } else {
            "DELETE FROM message_queue WHERE id = ?"
        }
        val statement = connection.prepare(sql)
        try {
            statement.bindText(1, argument)
            if (kind != 22) {
                statement.step()
                return getTotalChangedRows(connection)
            }
            return if (statement.step()) readQueueMessage(statement) else null
        } finally {
            statement.close()
        }
    }

    private fun readQueueMessage(statement: SQLiteStatement): QueueMessageEntity {
        fun text(column: String) = statement.getText(getColumnIndexOrThrow(statement, column))
        fun long(column: String) = statement.getLong(getColumnIndexOrThrow(statement, column))
        fun nullable(column: String) = getColumnIndexOrThrow(statement, column).takeUnless(statement::isNull)
        return QueueMessageEntity(
            id = text("id"),
            encryptedPayload = text("encryptedPayload"),
            providerId = text("providerId"),
            parseStatus = text("parseStatus"),
            receivedAtEpochMs = long("receivedAtEpochMs"),
            physicalEventKey = nullable("physicalEventKey")?.let(statement::getText),
            sourceEventHash = nullable("sourceEventHash")?.let(statement::getText),
            captureKind = text("captureKind"),
            captureMode = text("captureMode"),
            status = text("status"),
            attempts = long("attempts").toInt(),
            nextAttemptAtEpochMs = long("nextAttemptAtEpochMs"),
            lastErrorCode = nullable("lastErrorCode")?.let(statement::getText),
            lastHttpStatus = nullable("lastHttpStatus")?.let { statement.getLong(it).toInt() },
            createdAtEpochMs = long("createdAtEpochMs"),
            updatedAtEpochMs = long("updatedAtEpochMs"),
            sentAtEpochMs = nullable("sentAtEpochMs")?.let(statement::getLong),
        )
    }
}
