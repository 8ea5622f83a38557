package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import android.net.NetworkRequest
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo.State
import androidx.work.impl.model.WorkSpec
import converters.ErrorMapper
import app.messagequeue.QueueMessageEntity
import work.Constraints

/**
 * Runs one of several callbacks, picked by [kind], each getting [argument].
 */
public class IntConnectionAction(
    val argument: Int,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Kinds 0 to 4 are matched exactly, and every other value, negatives included, falls to the
     * last branch. Each branch casts connection to the type it needs, so a mismatched connection
     * throws ClassCastException before any work is done.
     */
    public override fun invoke(connection: Any?): Any? = when (kind) {
        0 -> {
            (connection as SupportSQLiteDatabase).version = argument
            null
        }
        1 -> (connection as SupportSQLiteDatabase).needUpgrade(argument)
        2 -> {
            (connection as SupportSQLiteDatabase).setMaxSqlCacheSize(argument)
            null
        }
        3 -> {
            connection as Int
            // This branch never returns. Because the cast above runs first, a connection that is
            // not an Int raises ClassCastException instead of this exception.
            throw IndexOutOfBoundsException("Collection doesn't contain element at index " +
                    "$argument.")
        }
        4 -> {
            val conn = connection as SQLiteConnection
            // Picks rows with state=0 and schedule_requested_at=-1, oldest last_enqueue_time
            // first. The limit is argument minus the count of rows with schedule_requested_at<>-1,
            // an empty content_uri_triggers and a state outside 2, 3 and 5. For example, argument
            // 20 with 15 such rows gives LIMIT 5. With 25 such rows the raw value would be -5,
            // which SQLite reads as no limit, so MAX(..., 0) turns it into LIMIT 0 and an empty
            // list.
            val _stmt = conn.prepare("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at=-1 ORDER BY last_enqueue_time LIMIT (SELECT MAX(?-COUNT(*), 0) FROM workspec WHERE schedule_requested_at<>-1 AND LENGTH(content_uri_triggers)=0 AND state NOT IN (2, 3, 5))")
            try {
                val _argIndex = 1
                // Parameter indexes start at 1. The Int argument is widened to Long, so any Int
                // value binds without loss.
                _stmt.bindLong(_argIndex, argument.toLong())
                // Every column index is looked up by name once, before stepping. A column missing
                // from SELECT * fails here, before any row is read, and the lookups do not depend
                // on the table's column order.
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfWorkerClassName = getColumnIndexOrThrow(_stmt, "worker_class_name")
                val _columnIndexOfInputMergerClassName =
                    getColumnIndexOrThrow(_stmt, "input_merger_class_name")
                val _columnIndexOfInput = getColumnIndexOrThrow(_stmt, "input")
                val _columnIndexOfOutput = getColumnIndexOrThrow(_stmt, "output")
                val _columnIndexOfInitialDelay = getColumnIndexOrThrow(_stmt, "initial_delay")
                val _columnIndexOfIntervalDuration =
                    getColumnIndexOrThrow(_stmt, "interval_duration")
                val _columnIndexOfFlexDuration = getColumnIndexOrThrow(_stmt, "flex_duration")
                val _columnIndexOfRunAttemptCount = getColumnIndexOrThrow(_stmt, "run_attempt_count")
                val _columnIndexOfBackoffPolicy = getColumnIndexOrThrow(_stmt, "backoff_policy")
                val _columnIndexOfBackoffDelayDuration =
                    getColumnIndexOrThrow(_stmt, "backoff_delay_duration")
                val _columnIndexOfLastEnqueueTime = getColumnIndexOrThrow(_stmt, "last_enqueue_time")
                val _columnIndexOfMinimumRetentionDuration =
                    getColumnIndexOrThrow(_stmt, "minimum_retention_duration")
                val _columnIndexOfScheduleRequestedAt =
                    getColumnIndexOrThrow(_stmt, "schedule_requested_at")
                val _columnIndexOfRunInForeground = getColumnIndexOrThrow(_stmt, "run_in_foreground")
                val _columnIndexOfOutOfQuotaPolicy = getColumnIndexOrThrow(_stmt, "out_of_quota_policy")
                val _columnIndexOfPeriodCount = getColumnIndexOrThrow(_stmt, "period_count")
                val _columnIndexOfGeneration = getColumnIndexOrThrow(_stmt, "generation")
                val _columnIndexOfNextScheduleTimeOverride =
                    getColumnIndexOrThrow(_stmt, "next_schedule_time_override")
                val _columnIndexOfNextScheduleTimeOverrideGeneration =
                    getColumnIndexOrThrow(_stmt, "next_schedule_time_override_generation")
                val _columnIndexOfStopReason = getColumnIndexOrThrow(_stmt, "stop_reason")
                val _columnIndexOfTraceTag = getColumnIndexOrThrow(_stmt, "trace_tag")
                val _columnIndexOfBackoffOnSystemInterruptions =
                    getColumnIndexOrThrow(_stmt, "backoff_on_system_interruptions")
                val _columnIndexOfRequiredNetworkType =
                    getColumnIndexOrThrow(_stmt, "required_network_type")
                val _columnIndexOfRequiredNetworkRequest =
                    getColumnIndexOrThrow(_stmt, "required_network_request")
                val _columnIndexOfRequiresCharging = getColumnIndexOrThrow(_stmt, "requires_charging")
                val _columnIndexOfRequiresDeviceIdle =
                    getColumnIndexOrThrow(_stmt, "requires_device_idle")
                val _columnIndexOfRequiresBatteryNotLow =
                    getColumnIndexOrThrow(_stmt, "requires_battery_not_low")
                val _columnIndexOfRequiresStorageNotLow =
                    getColumnIndexOrThrow(_stmt, "requires_storage_not_low")
                val _columnIndexOfTriggerContentUpdateDelay =
                    getColumnIndexOrThrow(_stmt, "trigger_content_update_delay")
                val _columnIndexOfTriggerMaxContentDelay =
                    getColumnIndexOrThrow(_stmt, "trigger_max_content_delay")
                val _columnIndexOfContentUriTriggers =
                    getColumnIndexOrThrow(_stmt, "content_uri_triggers")
                val _result = mutableListOf<WorkSpec>()
                // step() returns false once rows run out, so a query with no matches yields an
                // empty list, never null.
                while (_stmt.step()) {
                    val _item: WorkSpec
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpState: State
                    // The stored integer is narrowed with toInt() before mapping, so values
                    // outside the Int range wrap before ErrorMapper sees them.
                    _tmpState = ErrorMapper.toState(_stmt.getLong(_columnIndexOfState).toInt())
                    val _tmpWorkerClassName: String
                    _tmpWorkerClassName = _stmt.getText(_columnIndexOfWorkerClassName)
                    val _tmpInputMergerClassName: String
                    _tmpInputMergerClassName = _stmt.getText(_columnIndexOfInputMergerClassName)
                    val _tmpInput: Data
                    // Input and output are stored as blobs and are turned back into Data objects
                    // on every read.
                    _tmpInput = Data.fromByteArray(_stmt.getBlob(_columnIndexOfInput))
                    val _tmpOutput: Data
                    _tmpOutput = Data.fromByteArray(_stmt.getBlob(_columnIndexOfOutput))
                    val _tmpInitialDelay: Long
                    _tmpInitialDelay = _stmt.getLong(_columnIndexOfInitialDelay)
                    val _tmpIntervalDuration: Long
                    _tmpIntervalDuration = _stmt.getLong(_columnIndexOfIntervalDuration)
                    val _tmpFlexDuration: Long
                    _tmpFlexDuration = _stmt.getLong(_columnIndexOfFlexDuration)
                    val _tmpRunAttemptCount: Int
                    _tmpRunAttemptCount = _stmt.getLong(_columnIndexOfRunAttemptCount).toInt()
                    val _tmpBackoffPolicy: BackoffPolicy
                    _tmpBackoffPolicy =
                        ErrorMapper.toBackoffPolicy(_stmt.getLong(_columnIndexOfBackoffPolicy).toInt())
                    val _tmpBackoffDelayDuration: Long
                    _tmpBackoffDelayDuration = _stmt.getLong(_columnIndexOfBackoffDelayDuration)
                    val _tmpLastEnqueueTime: Long
                    _tmpLastEnqueueTime = _stmt.getLong(_columnIndexOfLastEnqueueTime)
                    val _tmpMinimumRetentionDuration: Long
                    _tmpMinimumRetentionDuration =
                        _stmt.getLong(_columnIndexOfMinimumRetentionDuration)
                    val _tmpScheduleRequestedAt: Long
                    _tmpScheduleRequestedAt = _stmt.getLong(_columnIndexOfScheduleRequestedAt)
                    val _tmpRunInForeground: Boolean
                    // Booleans are stored as integers, and any nonzero value reads as true, not
                    // just 1.
                    _tmpRunInForeground = _stmt.getLong(_columnIndexOfRunInForeground).toInt() != 0
                    val _tmpOutOfQuotaPolicy: OutOfQuotaPolicy
                    _tmpOutOfQuotaPolicy =
                        ErrorMapper.toOutOfQuotaPolicy(_stmt.getLong(_columnIndexOfOutOfQuotaPolicy).toInt())
                    val _tmpPeriodCount: Int
                    _tmpPeriodCount = _stmt.getLong(_columnIndexOfPeriodCount).toInt()
                    val _tmpGeneration: Int
                    _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration).toInt()
                    val _tmpNextScheduleTimeOverride: Long
                    _tmpNextScheduleTimeOverride = _stmt.getLong(_columnIndexOfNextScheduleTimeOverride)
                    val _tmpNextScheduleTimeOverrideGeneration: Int
                    _tmpNextScheduleTimeOverrideGeneration =
                        _stmt.getLong(_columnIndexOfNextScheduleTimeOverrideGeneration).toInt()
                    val _tmpStopReason: Int
                    _tmpStopReason = _stmt.getLong(_columnIndexOfStopReason).toInt()
                    val _tmpTraceTag: String?
                    if (_stmt.isNull(_columnIndexOfTraceTag)) {
                        _tmpTraceTag = null
                    } else {
                        _tmpTraceTag = _stmt.getText(_columnIndexOfTraceTag)
                    }
                    val _tmpBackoffOnSystemInterruptions: Boolean?
                    // A NULL column stays null instead of becoming false, so this value has three
                    // states: true, false and unset.
                    if (_stmt.isNull(_columnIndexOfBackoffOnSystemInterruptions)) {
                        _tmpBackoffOnSystemInterruptions = null
                    } else {
                        _tmpBackoffOnSystemInterruptions = _stmt.getLong(_columnIndexOfBackoffOnSystemInterruptions).toInt() != 0
                    }
                    val _tmpRequiredNetworkType: NetworkType
                    _tmpRequiredNetworkType =
                        ErrorMapper.toNetworkType(_stmt.getLong(_columnIndexOfRequiredNetworkType).toInt())
                    val _tmpRequiredNetworkRequest: NetworkRequest?
                    // The network request is decoded from a blob column, separately from
                    // required_network_type read just above. Both are passed into Constraints.
                    _tmpRequiredNetworkRequest = ErrorMapper.toNetworkRequest(_stmt.getBlob(_columnIndexOfRequiredNetworkRequest))
                    val _tmpRequiresCharging: Boolean
                    _tmpRequiresCharging = _stmt.getLong(_columnIndexOfRequiresCharging).toInt() != 0
                    val _tmpRequiresDeviceIdle: Boolean
                    _tmpRequiresDeviceIdle = _stmt.getLong(_columnIndexOfRequiresDeviceIdle).toInt() != 0
                    val _tmpRequiresBatteryNotLow: Boolean
                    _tmpRequiresBatteryNotLow = _stmt.getLong(_columnIndexOfRequiresBatteryNotLow).toInt() != 0
                    val _tmpRequiresStorageNotLow: Boolean
                    _tmpRequiresStorageNotLow = _stmt.getLong(_columnIndexOfRequiresStorageNotLow).toInt() != 0
                    val _tmpTriggerContentUpdateDelay: Long
                    _tmpTriggerContentUpdateDelay = _stmt.getLong(_columnIndexOfTriggerContentUpdateDelay)
                    val _tmpTriggerMaxContentDelay: Long
                    _tmpTriggerMaxContentDelay = _stmt.getLong(_columnIndexOfTriggerMaxContentDelay)
                    // content_uri_triggers is also a blob. The query above counts only rows where
                    // this blob has length 0 toward the limit.
                    val _tmpContentUriTriggers = ErrorMapper.toContentUriTriggers(_stmt.getBlob(_columnIndexOfContentUriTriggers))
                    // The constraint columns are grouped into one Constraints value. The argument
                    // order must match the constructor's parameter order, since every argument
                    // here is passed by position.
                    val _tmpConstraints: Constraints = Constraints(_tmpRequiredNetworkRequest,
                        _tmpRequiredNetworkType, _tmpRequiresCharging, _tmpRequiresDeviceIdle,
                        _tmpRequiresBatteryNotLow, _tmpRequiresStorageNotLow,
                        _tmpTriggerContentUpdateDelay, _tmpTriggerMaxContentDelay,
                        _tmpContentUriTriggers,)
                    // WorkSpec is built by position as well, so adding or reordering a column
                    // means updating both the reads above and this argument list.
                    _item =
                        WorkSpec(_tmpId, _tmpState, _tmpWorkerClassName, _tmpInputMergerClassName,
                        _tmpInput, _tmpOutput, _tmpInitialDelay, _tmpIntervalDuration,
                        _tmpFlexDuration, _tmpConstraints, _tmpRunAttemptCount, _tmpBackoffPolicy,
                        _tmpBackoffDelayDuration, _tmpLastEnqueueTime,
                        _tmpMinimumRetentionDuration, _tmpScheduleRequestedAt, _tmpRunInForeground,
                        _tmpOutOfQuotaPolicy, _tmpPeriodCount, _tmpGeneration,
                        _tmpNextScheduleTimeOverride, _tmpNextScheduleTimeOverrideGeneration,
                        _tmpStopReason, _tmpTraceTag, _tmpBackoffOnSystemInterruptions,)
                    _result.add(_item)
                }
                _result
            } finally {
                // The finally block closes the statement even if a lookup, a read or a mapper
                // throws midway. Rows already added are discarded along with the exception.
                _stmt.close()
            }
        }
        else -> {
            val conn = connection as SQLiteConnection
            // Newest receivedAtEpochMs comes first, and createdAtEpochMs breaks ties between equal
            // receive times. The limit is the raw argument: 0 yields an empty list, while a
            // negative value is read by SQLite as no limit and returns every row.
            val _stmt = conn.prepare("\n        SELECT * FROM message_queue\n        ORDER BY receivedAtEpochMs DESC, createdAtEpochMs DESC\n        LIMIT ?\n        ")
            try {
                val _argIndex = 1
                // Binds the same argument that the other branches use, here as the row limit.
                _stmt.bindLong(_argIndex, argument.toLong())
                // The messageId value comes from the column named "id". The entity field name and
                // the column name differ on purpose.
                val _columnIndexOfMessageId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfEncryptedPayload = getColumnIndexOrThrow(_stmt, "encryptedPayload")
                val _columnIndexOfProviderId = getColumnIndexOrThrow(_stmt, "providerId")
                val _columnIndexOfParseStatus = getColumnIndexOrThrow(_stmt, "parseStatus")
                val _columnIndexOfReceivedAtEpochMs = getColumnIndexOrThrow(_stmt, "receivedAtEpochMs")
                val _columnIndexOfPhysicalEventKey = getColumnIndexOrThrow(_stmt, "physicalEventKey")
                val _columnIndexOfSourceEventHash = getColumnIndexOrThrow(_stmt, "sourceEventHash")
                val _columnIndexOfCaptureKind = getColumnIndexOrThrow(_stmt, "captureKind")
                val _columnIndexOfCaptureMode = getColumnIndexOrThrow(_stmt, "captureMode")
                val _columnIndexOfStatus = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfAttempts = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfNextAttemptAtEpochMs = getColumnIndexOrThrow(_stmt, "nextAttemptAtEpochMs")
                val _columnIndexOfLastErrorCode = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                val _columnIndexOfLastHttpStatus = getColumnIndexOrThrow(_stmt, "lastHttpStatus")
                val _columnIndexOfCreatedAtEpochMs = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
                val _columnIndexOfUpdatedAtEpochMs = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
                val _columnIndexOfSentAtEpochMs = getColumnIndexOrThrow(_stmt, "sentAtEpochMs")
                val _result = mutableListOf<QueueMessageEntity>()
                while (_stmt.step()) {
                    val _item: QueueMessageEntity
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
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
                    // attempts is narrowed with toInt(), so a stored value above Int.MAX_VALUE
                    // would wrap.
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
                        // lastHttpStatus is nullable. NULL means no status was recorded, which is
                        // kept separate from any numeric code.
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
                        // sentAtEpochMs is NULL until a value is written. Reading it through
                        // isNull keeps that state as null instead of 0.
                        _tmpSentAtEpochMs = _stmt.getLong(_columnIndexOfSentAtEpochMs)
                    }
                    // QueueMessageEntity takes its fields by position, so this list must follow
                    // the constructor order exactly.
                    _item =
                        QueueMessageEntity(_tmpMessageId,_tmpEncryptedPayload,_tmpProviderId,_tmpParseStatus,_tmpReceivedAtEpochMs,_tmpPhysicalEventKey,_tmpSourceEventHash,_tmpCaptureKind,_tmpCaptureMode,_tmpStatus,_tmpAttempts,_tmpNextAttemptAtEpochMs,_tmpLastErrorCode,_tmpLastHttpStatus,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpSentAtEpochMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
}
