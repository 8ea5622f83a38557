/*
 * Records one failed delivery for a single message id: it sets the status to failed, adds one to
 * attempts, and stores the retry time, error code, optional HTTP status and update time.
 */
package app.messagequeue

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MarkFailedUpdate(
  private val nextAttemptAtEpochMs: Long,
  private val lastErrorCode: String,
  private val lastHttpStatus: Int?,
  private val updatedAtEpochMs: Long,
  private val messageId: String,
) : (SQLiteConnection) -> Unit {
  public override fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare("\n        UPDATE message_queue\n        SET status = 'failed', attempts = attempts + 1,\n            nextAttemptAtEpochMs = ?,\n            lastErrorCode = ?, lastHttpStatus = ?,\n            updatedAtEpochMs = ?\n        WHERE id = ?\n        ")
    try {
      var _argIndex = 1
      _stmt.bindLong(_argIndex, nextAttemptAtEpochMs)
      _argIndex = 2
      _stmt.bindText(_argIndex, lastErrorCode)
      _argIndex = 3
      // A missing HTTP status is stored as SQL NULL, which the schema allows for lastHttpStatus.
      if (lastHttpStatus == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, lastHttpStatus.toLong())
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAtEpochMs)
      _argIndex = 5
      _stmt.bindText(_argIndex, messageId)
      // An id with no row changes nothing and raises no error, because no result of the update is
      // returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
