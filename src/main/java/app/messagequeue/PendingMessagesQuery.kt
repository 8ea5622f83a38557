/*
 * Loads a batch of queue rows in the pending or failed status whose next attempt time has come.
 * The query keeps such rows whose nextAttemptAtEpochMs is at or before the given cutoff, oldest
 * received first, and copies each result row column by column into a QueueMessageEntity. Construct
 * it with the batch size and cutoff, then invoke it with an open connection; the statement is
 * closed on every path.
 */
package app.messagequeue

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class PendingMessagesQuery(
  private val limit: Int,
  private val maxNextAttemptAtEpochMs: Long,
) : (SQLiteConnection) -> List<QueueMessageEntity> {
  /**
   * Ties on receivedAtEpochMs are broken by id, so repeated calls return rows in the same order.
   * Example: cutoff 1000, limit 2, with A pending next 500 received 10, B failed next 900 received
   * 5, C sent, D pending next 1500 yields B then A.
   */
  private val __sql: String = "\n        SELECT * FROM message_queue\n        WHERE status IN ('pending', 'failed')\n          AND nextAttemptAtEpochMs <= ?\n        ORDER BY receivedAtEpochMs ASC, id ASC\n        LIMIT ?\n        "

  public override fun invoke(_connection: SQLiteConnection): List<QueueMessageEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(__sql)
    try {
      var _argIndex = 1
      _stmt.bindLong(_argIndex, maxNextAttemptAtEpochMs)
      _argIndex = 2
      // LIMIT 0 returns no rows; SQLite treats a negative limit as no upper bound.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are looked up by name once before the loop, so the SELECT * column order does not
      // matter, and a missing column makes the call fail before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
      val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
      val _columnIndexOfParseStatus: Int = getColumnIndexOrThrow(_stmt, "parseStatus")
      val _columnIndexOfReceivedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtEpochMs")
      val _columnIndexOfPhysicalEventKey: Int = getColumnIndexOrThrow(_stmt, "physicalEventKey")
      val _columnIndexOfSourceEventHash: Int = getColumnIndexOrThrow(_stmt, "sourceEventHash")
      val _columnIndexOfCaptureKind: Int = getColumnIndexOrThrow(_stmt, "captureKind")
      val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtEpochMs")
      val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
      val _columnIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_stmt, "lastHttpStatus")
      val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
      val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
      val _columnIndexOfSentAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "sentAtEpochMs")
      val _result: MutableList<QueueMessageEntity> = mutableListOf()
      // Each step advances one row; when nothing matches the loop ends at once and the empty list
      // is returned.
      while (_stmt.step()) {
        val _item: QueueMessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpEncryptedPayload: String
        _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
        val _tmpProviderId: String
        _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
        val _tmpParseStatus: String
        _tmpParseStatus = _stmt.getText(_columnIndexOfParseStatus)
        val _tmpReceivedAtEpochMs: Long
        _tmpReceivedAtEpochMs = _stmt.getLong(_columnIndexOfReceivedAtEpochMs)
        // Nullable columns are tested with isNull first, so a stored NULL becomes Kotlin null.
        val _tmpPhysicalEventKey: String?
        if (_stmt.isNull(_columnIndexOfPhysicalEventKey)) {
          _tmpPhysicalEventKey = null
        } else {
          _tmpPhysicalEventKey = _stmt.getText(_columnIndexOfPhysicalEventKey)
        }
        val _tmpSourceEventHash: String?
        if (_stmt.isNull(_columnIndexOfSourceEventHash)) {
          _tmpSourceEventHash = null
        } else {
          _tmpSourceEventHash = _stmt.getText(_columnIndexOfSourceEventHash)
        }
        val _tmpCaptureKind: String
        _tmpCaptureKind = _stmt.getText(_columnIndexOfCaptureKind)
        val _tmpCaptureMode: String
        _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpAttempts: Int
        // attempts is read as a 64-bit integer and narrowed with toInt, which keeps only the low
        // 32 bits if a stored value exceeds the Int range.
        _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
        val _tmpNextAttemptAtEpochMs: Long
        _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
        val _tmpLastErrorCode: String?
        if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null
        } else {
          _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
        }
        val _tmpLastHttpStatus: Int?
        if (_stmt.isNull(_columnIndexOfLastHttpStatus)) {
          _tmpLastHttpStatus = null
        } else {
          _tmpLastHttpStatus = _stmt.getLong(_columnIndexOfLastHttpStatus).toInt()
        }
        val _tmpCreatedAtEpochMs: Long
        _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
        val _tmpUpdatedAtEpochMs: Long
        _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
        val _tmpSentAtEpochMs: Long?
        if (_stmt.isNull(_columnIndexOfSentAtEpochMs)) {
          _tmpSentAtEpochMs = null
        } else {
          _tmpSentAtEpochMs = _stmt.getLong(_columnIndexOfSentAtEpochMs)
        }
        // Arguments are positional and must follow the constructor's parameter order exactly;
        // swapping two fields of the same type would compile but misplace data.
        _item = QueueMessageEntity(_tmpId,_tmpEncryptedPayload,_tmpProviderId,_tmpParseStatus,_tmpReceivedAtEpochMs,_tmpPhysicalEventKey,_tmpSourceEventHash,_tmpCaptureKind,_tmpCaptureMode,_tmpStatus,_tmpAttempts,_tmpNextAttemptAtEpochMs,_tmpLastErrorCode,_tmpLastHttpStatus,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpSentAtEpochMs)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a bind, column lookup or read throws.
      _stmt.close()
    }
  }
}
