package operations

import androidx.sqlite.SQLiteConnection
import app.messagequeue.MessageQueueDao

// kind 10 inserts the message through the DAO's insert adapter and gives its row id, or -1 when
// the insert was ignored.
class ConnectionTask(val kind: Int, val dao: MessageQueueDao, val message: Any) : (SQLiteConnection) -> Any {
    /**
     * Any other kind throws, so a new kind needs its own branch here.
     */
    override fun invoke(connection: SQLiteConnection): Any = when (kind) {
        10 -> dao.insertAdapter.insertAndReturnId(connection, message)
        else -> throw IllegalArgumentException("Unknown connection task $kind")
    }
}
