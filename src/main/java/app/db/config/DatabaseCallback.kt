package app.db.config

typealias DatabaseCallback = androidx.room.RoomDatabase.Callback

typealias SqlStatement = androidx.sqlite.db.SupportSQLiteProgram
