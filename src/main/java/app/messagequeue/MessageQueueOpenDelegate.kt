/*
 * Defines the on-disk schema for the message queue and metadata tables and checks an opened
 * database against it. Room calls createAllTables to build the tables, dropAllTables when it
 * discards them, the pre- and post-migration hooks around migrations, onOpen after opening, and
 * onValidateSchema to compare the live tables with the expected ones. The identity hash passed as
 * the second constructor argument must stay identical to the one createAllTables writes into
 * room_master_table, next to schema version 3.
 */
package app.messagequeue

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.alsebaee.privado.commerce.sms_sync.data.AppDatabase_Impl

internal class MessageQueueOpenDelegate(
    private val database: AppDatabase_Impl,
) : RoomOpenDelegate(3, "b4bf25b51a58a17b99d419016b2baba5", "510a153efd88ca22fc357b526217e06b") {
    /**
     * IF NOT EXISTS on every statement lets this run against a file that already holds some of the
     * tables without failing.
     */
    public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_queue` (`id` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, `providerId` TEXT NOT NULL, `parseStatus` TEXT NOT NULL, `receivedAtEpochMs` INTEGER NOT NULL, `physicalEventKey` TEXT, `sourceEventHash` TEXT, `captureKind` TEXT NOT NULL, `captureMode` TEXT NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAtEpochMs` INTEGER NOT NULL, `lastErrorCode` TEXT, `lastHttpStatus` INTEGER, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `sentAtEpochMs` INTEGER, PRIMARY KEY(`id`))")
        // This composite index matches the pending-batch query, which filters by status and
        // nextAttemptAtEpochMs and sorts by receivedAtEpochMs.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_queue_status_nextAttemptAtEpochMs_receivedAtEpochMs` ON `message_queue` (`status`, `nextAttemptAtEpochMs`, `receivedAtEpochMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_queue_receivedAtEpochMs` ON `message_queue` (`receivedAtEpochMs`)")
        // Supports lookups that match physicalEventKey and captureKind together, as the count and
        // oldest-row lookup does.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_queue_physicalEventKey_captureKind` ON `message_queue` (`physicalEventKey`, `captureKind`)")
        // Unique: a second row with the same non-null sourceEventHash fails to insert, while rows
        // whose hash is NULL are not held to this, since SQLite treats NULLs as distinct in unique
        // indexes.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_queue_sourceEventHash` ON `message_queue` (`sourceEventHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_metadata` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The identity hash written here is the same string passed as the second constructor
        // argument, and both must change together.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4bf25b51a58a17b99d419016b2baba5')")
    }

    public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table stays and is overwritten by
        // the INSERT OR REPLACE when createAllTables runs again.
        connection.execSQL("DROP TABLE IF EXISTS `message_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `app_metadata`")
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    public override fun onOpen(connection: SQLiteConnection) {
        // Registers this connection with the database's invalidation tracker so that later table
        // changes can be reported to observers.
        database.initInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's full-text sync triggers before migration steps run.
        dropFtsSyncTriggers(connection)
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * Builds the expected column, foreign-key and index description for each table, reads the
     * actual one from the connection and compares them; message_queue is checked first, so when
     * both tables differ only its mismatch is reported.
     */
    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessageQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position (1 for the
        // single key column, 0 otherwise), default value and origin; any change here must match
        // the CREATE TABLE text above.
        _columnsMessageQueue.put("id", Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("encryptedPayload", Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("providerId", Column("providerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("parseStatus", Column("parseStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("receivedAtEpochMs", Column("receivedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("physicalEventKey", Column("physicalEventKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("sourceEventHash", Column("sourceEventHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("captureKind", Column("captureKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("captureMode", Column("captureMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("status", Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("attempts", Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("nextAttemptAtEpochMs", Column("nextAttemptAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("lastErrorCode", Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("lastHttpStatus", Column("lastHttpStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("createdAtEpochMs", Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("updatedAtEpochMs", Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageQueue.put("sentAtEpochMs", Column("sentAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; each must match its
        // CREATE INDEX statement or validation fails.
        _indicesMessageQueue.add(Index("index_message_queue_status_nextAttemptAtEpochMs_receivedAtEpochMs", false, listOf("status", "nextAttemptAtEpochMs", "receivedAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        _indicesMessageQueue.add(Index("index_message_queue_receivedAtEpochMs", false, listOf("receivedAtEpochMs"), listOf("ASC")))
        _indicesMessageQueue.add(Index("index_message_queue_physicalEventKey_captureKind", false, listOf("physicalEventKey", "captureKind"), listOf("ASC", "ASC")))
        _indicesMessageQueue.add(Index("index_message_queue_sourceEventHash", true, listOf("sourceEventHash"), listOf("ASC")))
        val _infoMessageQueue: TableInfo = TableInfo("message_queue", _columnsMessageQueue, _foreignKeysMessageQueue, _indicesMessageQueue)
        val _existingMessageQueue: TableInfo = read(connection, "message_queue")
        // TableInfo equality compares the table's columns, foreign keys and indices, so an extra,
        // missing or altered column or index yields a failed result that carries both
        // descriptions.
        if (!_infoMessageQueue.equals(_existingMessageQueue)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |message_queue(com.alsebaee.privado.commerce.sms_sync.data.QueueMessageEntity).
                | Expected:
                |${_infoMessageQueue}
                | Found:
                |${_existingMessageQueue}
                """.trimMargin())
        }
        val _columnsAppMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppMetadata.put("key", Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppMetadata.put("value", Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppMetadata.put("updatedAtEpochMs", Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppMetadata: TableInfo = TableInfo("app_metadata", _columnsAppMetadata, _foreignKeysAppMetadata, _indicesAppMetadata)
        val _existingAppMetadata: TableInfo = read(connection, "app_metadata")
        if (!_infoAppMetadata.equals(_existingAppMetadata)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |app_metadata(com.alsebaee.privado.commerce.sms_sync.data.MetadataEntity).
                | Expected:
                |${_infoAppMetadata}
                | Found:
                |${_existingAppMetadata}
                """.trimMargin())
        }
        // Reached only when both tables match their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
