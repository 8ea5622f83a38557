/*
 * Runs one of two lookups on message_queue for rows matching a physicalEventKey and captureKind
 * pair: a count, or the oldest matching row. The kind chosen at construction selects both the SQL
 * text and the reading branch in invoke, which test it the same way, so the two agree. Because the
 * result type is Any?, callers must cast it: an Int for kind 0, otherwise a QueueMessageEntity or
 * null.
 */
package app.messagequeue

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// kind 0 counts the matching rows; any other kind loads the oldest matching row.
internal class QueueLookup(
  private val kind: Int,
  private val physicalEventKey: String,
  private val captureKind: String,
) : (SQLiteConnection) -> Any? {
  /**
   * Fixed at construction: kind 0 selects COUNT(*), and any other value selects the full-row
   * query, ordered by creation time with ties broken by id and cut to one row. Rows whose
   * physicalEventKey is NULL never match, since in SQL an equality test against NULL is never
   * true.
   */
  private val __sql: String =
      if (kind ==0) { "\n        SELECT COUNT(*) FROM message_queue\n        WHERE physicalEventKey = ?\n          AND captureKind = ?\n        " } else { "\n        SELECT * FROM message_queue\n        WHERE physicalEventKey = ?\n          AND captureKind = ?\n        ORDER BY createdAtEpochMs ASC, id ASC\n        LIMIT 1\n        " }

  /**
   * The statement is prepared, bound and closed inside whichever branch runs, so each call uses
   * and releases its own statement.
   */
  public override fun invoke(_connection: SQLiteConnection): Any? {
    if (kind ==0) {
      val _stmt: SQLiteStatement = _connection.prepare(__sql)
      try {
        var _argIndex = 1
        // Both branches bind the same two placeholders in the same order: key first, capture kind
        // second.
        _stmt.bindText(_argIndex, physicalEventKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, captureKind)
        val _result: Int
        // COUNT(*) always yields one row, so the else branch that returns 0 is a fallback that a
        // normal count does not take.
        if (_stmt.step()) {
          // Example: a key and capture kind pair stored in three rows returns 3, boxed as Any?.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return _result
      } finally {
        _stmt.close()
      }
    } else {
      val _stmt: SQLiteStatement = _connection.prepare(__sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, physicalEventKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, captureKind)
        // Column indexes are resolved by name before stepping, so a missing column fails the call
        // even when no row matches.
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
        val _result: QueueMessageEntity?
        if (_stmt.step()) {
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
          // Positional arguments must follow the constructor's parameter order, as in the batch
          // query.
          _result = QueueMessageEntity(_tmpId,_tmpEncryptedPayload,_tmpProviderId,_tmpParseStatus,_tmpReceivedAtEpochMs,_tmpPhysicalEventKey,_tmpSourceEventHash,_tmpCaptureKind,_tmpCaptureMode,_tmpStatus,_tmpAttempts,_tmpNextAttemptAtEpochMs,_tmpLastErrorCode,_tmpLastHttpStatus,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpSentAtEpochMs)
        } else {
          // No matching row gives null rather than an exception, so callers must handle its
          // absence.
          _result = null
        }
        return _result
      } finally {
        // Runs on both a return and an exception, releasing the statement in either case.
        _stmt.close()
      }
    }
  }
}
