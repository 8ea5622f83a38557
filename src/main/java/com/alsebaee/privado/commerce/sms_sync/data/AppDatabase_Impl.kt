package com.alsebaee.privado.commerce.sms_sync.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import app.messagequeue.MessageQueueDao
import app.messagequeue.MessageQueueOpenDelegate

/**
 * Room's implementation of AppDatabase, written as its compiler would generate it.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Built on first use and then reused, so every caller of messageQueueDao gets the same DAO for
     * this database.
     */
    private val _messageQueueDao: Lazy<MessageQueueDao> = lazy { MessageQueueDao(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = MessageQueueOpenDelegate(this)

    /**
     * Both tables are tracked here and cleared together in clearAllTables. A table added to the
     * schema belongs in both lists.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "message_queue", "app_metadata")

    override fun clearAllTables() {
        super.performClear(false, "message_queue", "app_metadata")
    }

    override fun messageQueueDao(): MessageQueueDao = _messageQueueDao.value

    /** Lets the open delegate start the invalidation tracker, which Room keeps protected. */
    fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}
