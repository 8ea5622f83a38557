/*
 * Holds the settings used when building a Room database: context, name, callback and flags for
 * destructive migration and multi-instance invalidation.
 */
package app.db.config

import android.content.Context
import androidx.room.RoomDatabase

class DatabaseConfig constructor(
    val context: Context,
    val name: String?,
    val callback: RoomDatabase.Callback,
    val allowDestructiveMigration: Boolean,
    val multiInstanceInvalidation: Boolean,
)
