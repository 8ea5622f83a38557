// Stand-in for the phone's SMS inbox: a content provider for authority "sms" serving content://sms/inbox.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class SmsInbox : ContentProvider() {
    private class Row(val id: Long, val address: String, val body: String, val date: Long, val dateSent: Long) {
        fun value(column: String): Any = when (column) {
            "_id" -> id
            "address" -> address
            "body" -> body
            "date" -> date
            "date_sent" -> dateSent
            else -> throw IllegalArgumentException("no such column: $column")
        }
    }

    private val rows = mutableListOf<Row>()

    override fun onCreate(): Boolean = true

    fun add(address: String, body: String, dateSentEpochMs: Long, dateEpochMs: Long = dateSentEpochMs + 1000): Long =
        synchronized(rows) {
            val id = rows.size + 1L
            rows += Row(id, address, body, dateEpochMs, dateSentEpochMs)
            id
        }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        if (uri.authority != "sms" || uri.path != "/inbox") return null
        val since = when (selection) {
            null -> Long.MIN_VALUE
            "date >= ?" -> selectionArgs!![0].toLong()
            else -> throw IllegalArgumentException("unsupported selection: $selection")
        }
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        val matching = synchronized(rows) { rows.filter { it.date >= since } }
        // sortOrder is ignored, and rows always come oldest first, unlike the Android SMS
        // provider, whose default order is newest first.
        for (row in matching.sortedWith(compareBy({ it.date }, { it.id }))) {
            cursor.addRow(columns.map { row.value(it) })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    private companion object {
        val COLUMNS = arrayOf("_id", "address", "body", "date", "date_sent")
    }
}
