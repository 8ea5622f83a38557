package com.alsebaee.privado.commerce.sms_sync.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.config.DatabaseConfig
import app.messagequeue.MessageQueueDao

/**
 * The message queue and app metadata, in one Room database file.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageQueueDao(): MessageQueueDao

    companion object {
        /**
         * Opens the file-backed database sms_sync.db. The callback passed in overrides nothing, so
         * opening runs only Room's own steps.
         */
        fun create(context: Context): AppDatabase {
            val config = DatabaseConfig(context, "sms_sync.db", object : RoomDatabase.Callback() {}, false, false)
            return Room.databaseBuilder(config.context, AppDatabase::class.java, config.name)
                .addCallback(config.callback)
                .build()
        }
    }
}
