package adapters

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import app.messagequeue.MetadataEntity
import app.messagequeue.QueueMessageEntity

// kind 7 inserts a QueueMessageEntity unless its id or source hash is taken; any other kind
// writes a MetadataEntity, replacing the row with the same key.
class EntityAdapter(val kind: Int) : EntityInsertAdapter<Any>() {
    override fun createQuery(): String =
        if (kind == 7) {
            "INSERT OR IGNORE INTO `message_queue` (`id`,`encryptedPayload`,`providerId`,`parseStatus`,`receivedAtEpochMs`,`physicalEventKey`,`sourceEventHash`,`captureKind`,`captureMode`,`status`,`attempts`,`nextAttemptAtEpochMs`,`lastErrorCode`,`lastHttpStatus`,`createdAtEpochMs`,`updatedAtEpochMs`,`sentAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        } else {
            "INSERT OR REPLACE INTO `app_metadata` (`key`,`value`,`updatedAtEpochMs`) VALUES (?,?,?)"
        }

    override fun bind(statement: SQLiteStatement, entity: Any) {
        if (entity is MetadataEntity) {
            statement.bindText(1, entity.key)
            statement.bindText(2, entity.value)
            statement.bindLong(3, entity.updatedAtEpochMs)
            return
        }
        val message = entity as QueueMessageEntity
        val values = listOf(
            message.id, message.encryptedPayload, message.providerId, message.parseStatus, message.receivedAtEpochMs,
            message.physicalEventKey, message.sourceEventHash, message.captureKind, message.captureMode, message.status,
            message.attempts.toLong(), message.nextAttemptAtEpochMs, message.lastErrorCode, message.lastHttpStatus?.toLong(),
            message.createdAtEpochMs, message.updatedAtEpochMs, message.sentAtEpochMs,
        )
        values.forEachIndexed { index, value ->
            when (value) {
                null -> statement.bindNull(index + 1)
                is Long -> statement.bindLong(index + 1, value)
                else -> statement.bindText(index + 1, value as String)
            }
        }
    }
}
