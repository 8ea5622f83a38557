/*
 * Executes a caller-supplied write once, binding a threshold and a list of ids, and returns the
 * changed-row count that the connection reports.
 */
package app.messagequeue

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class BulkIdUpdate(
  private val sql: String,
  private val threshold: Long,
  private val ids: List<String>,
) : (SQLiteConnection) -> Int {
  public override fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex = 1
      _stmt.bindLong(_argIndex, threshold)
      _argIndex = 2
      // Ids take placeholders 2 through ids.size + 1, so three ids need SQL with four
      // placeholders; an empty list binds only the threshold.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
