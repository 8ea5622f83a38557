/*
 * Runs one of five database actions picked by an integer kind, packaged as an (Any?) -> Any?
 * function object so it can be passed wherever such a callback is taken. Kinds 0 and 1 change size
 * settings on a SupportSQLiteDatabase. Kind 2 reads matching work specs from a SQLiteConnection
 * and builds a WorkSpec object from each row. Kinds 3 and above run an UPDATE on message_queue and
 * return the changed-row count. The single Long, timeMs, feeds every action: it is a size for
 * kinds 0 and 1 and the bound query parameter for the rest, and each prepared statement is closed
 * in a finally block.
 */
package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.impl.model.WorkSpec
import converters.ErrorMapper
import work.Constraints

/**
 * Holds the action selector and its one numeric argument; both are fixed at construction, so an
 * instance always performs the same action on whatever database or connection it is given.
 */
class ConnectionAction(
    val kind: Int,
    val timeMs: Long,
) : (Any?) -> Any? {
    /**
     * Returns a Long for kind 0, null for kind 1, a List<WorkSpec> for kind 2 and an Int row count
     * otherwise, so callers must cast the result to the type that matches the kind.
     */
    override fun invoke(arg: Any?): Any? {
        // Any kind other than 0 to 3, including negative values, falls to the else branch; for
        // example kind 7 runs the retry-exhausted requeue.
        return when (kind) {
            // The cast throws ClassCastException when arg is not a SupportSQLiteDatabase; kinds 0 and
            // 1 need a SupportSQLiteDatabase, kinds 2 and up need a SQLiteConnection.
            0 -> (arg as SupportSQLiteDatabase).setMaximumSize(timeMs)
            // Sets the page size from timeMs and yields null, since a property assignment has no
            // result to return.
            1 -> {
                (arg as SupportSQLiteDatabase).pageSize = timeMs
                null
            }
            // Work specs enqueued at or after timeMs in states 2, 3 or 5, newest first.
            2 -> {
                val conn = arg as SQLiteConnection
                // The single placeholder is the lower bound on last_enqueue_time; the state list
                // and the sort order are fixed in the SQL text.
                val stmt = conn.prepare(
                    "SELECT * FROM workspec WHERE last_enqueue_time >= ? AND state IN (2, 3, 5) ORDER BY last_enqueue_time DESC"
                )
                // Rows are appended in the order the query returns them, so the list stays newest
                // first.
                val workSpecs = mutableListOf<WorkSpec>()
                try {
                    // SQLite parameter indexes start at 1, so this binds timeMs to the only
                    // placeholder.
                    stmt.bindLong(1, timeMs)
                    // Column positions are looked up by name once, before stepping, and each
                    // lookup throws if the column is absent from the result, which aborts the read
                    // before any row is built.
                    val id = getColumnIndexOrThrow(stmt, "id")
                    val state = getColumnIndexOrThrow(stmt, "state")
                    val workerClassName =
                        getColumnIndexOrThrow(stmt, "worker_class_name")
                    val inputMergerClassName =
                        getColumnIndexOrThrow(stmt, "input_merger_class_name")
                    val input = getColumnIndexOrThrow(stmt, "input")
                    val output = getColumnIndexOrThrow(stmt, "output")
                    val initialDelay =
                        getColumnIndexOrThrow(stmt, "initial_delay")
                    val intervalDuration =
                        getColumnIndexOrThrow(stmt, "interval_duration")
                    val flexDuration =
                        getColumnIndexOrThrow(stmt, "flex_duration")
                    val runAttemptCount =
                        getColumnIndexOrThrow(stmt, "run_attempt_count")
                    val backoffPolicy =
                        getColumnIndexOrThrow(stmt, "backoff_policy")
                    val backoffDelayDuration =
                        getColumnIndexOrThrow(stmt, "backoff_delay_duration")
                    val lastEnqueueTime =
                        getColumnIndexOrThrow(stmt, "last_enqueue_time")
                    val minimumRetentionDuration = getColumnIndexOrThrow(
                        stmt,
                        "minimum_retention_duration"
                    )
                    val scheduleRequestedAt =
                        getColumnIndexOrThrow(stmt, "schedule_requested_at")
                    val runInForeground =
                        getColumnIndexOrThrow(stmt, "run_in_foreground")
                    val outOfQuotaPolicy =
                        getColumnIndexOrThrow(stmt, "out_of_quota_policy")
                    val periodCount =
                        getColumnIndexOrThrow(stmt, "period_count")
                    val generation =
                        getColumnIndexOrThrow(stmt, "generation")
                    val nextScheduleTimeOverride = getColumnIndexOrThrow(
                        stmt,
                        "next_schedule_time_override"
                    )
                    val nextScheduleTimeOverrideGeneration =
                        getColumnIndexOrThrow(
                            stmt,
                            "next_schedule_time_override_generation"
                        )
                    val stopReason =
                        getColumnIndexOrThrow(stmt, "stop_reason")
                    val traceTag =
                        getColumnIndexOrThrow(stmt, "trace_tag")
                    val backoffOnSystemInterruptions =
                        getColumnIndexOrThrow(
                            stmt,
                            "backoff_on_system_interruptions"
                        )
                    val requiredNetworkType =
                        getColumnIndexOrThrow(stmt, "required_network_type")
                    val requiredNetworkRequest =
                        getColumnIndexOrThrow(stmt, "required_network_request")
                    val requiresCharging =
                        getColumnIndexOrThrow(stmt, "requires_charging")
                    val requiresDeviceIdle =
                        getColumnIndexOrThrow(stmt, "requires_device_idle")
                    val requiresBatteryNotLow = getColumnIndexOrThrow(
                        stmt,
                        "requires_battery_not_low"
                    )
                    val requiresStorageNotLow = getColumnIndexOrThrow(
                        stmt,
                        "requires_storage_not_low"
                    )
                    val triggerContentUpdateDelay = getColumnIndexOrThrow(
                        stmt,
                        "trigger_content_update_delay"
                    )
                    val triggerMaxContentDelay = getColumnIndexOrThrow(
                        stmt,
                        "trigger_max_content_delay"
                    )
                    val contentUriTriggers =
                        getColumnIndexOrThrow(stmt, "content_uri_triggers")
                    // Each step that returns true leaves the statement on the next row, and false
                    // after the last row ends the loop; a query with no matches gives an empty
                    // list.
                    while (stmt.step()) {
                        val tmpId = stmt.getText(id)
                        // Enum-like columns are stored as integers, narrowed to Int and then
                        // converted through ErrorMapper.
                        val tmpState = ErrorMapper.toState(stmt.getLong(state).toInt())
                        val tmpWorkerClassName = stmt.getText(workerClassName)
                        val tmpInputMergerClassName = stmt.getText(inputMergerClassName)
                        val tmpInput = stmt.getBlob(input)
                        val tmpOutput = stmt.getBlob(output)
                        val tmpInitialDelay = stmt.getLong(initialDelay)
                        val tmpIntervalDuration = stmt.getLong(intervalDuration)
                        val tmpFlexDuration = stmt.getLong(flexDuration)
                        // toInt keeps only the low 32 bits of the stored Long.
                        val tmpRunAttemptCount = stmt.getLong(runAttemptCount).toInt()
                        val tmpBackoffPolicy = ErrorMapper.toBackoffPolicy(
                            stmt.getLong(backoffPolicy).toInt()
                        )
                        val tmpBackoffDelayDuration = stmt.getLong(backoffDelayDuration)
                        val tmpLastEnqueueTime = stmt.getLong(lastEnqueueTime)
                        val tmpMinimumRetentionDuration = stmt.getLong(minimumRetentionDuration)
                        val tmpScheduleRequestedAt = stmt.getLong(scheduleRequestedAt)
                        // Flags are stored as integers and any nonzero value reads as true, so 1
                        // and 2 both give true and only 0 gives false.
                        val tmpRunInForeground = stmt.getLong(runInForeground).toInt() != 0
                        val tmpOutOfQuotaPolicy = ErrorMapper.toOutOfQuotaPolicy(
                            stmt.getLong(outOfQuotaPolicy).toInt()
                        )
                        val tmpPeriodCount = stmt.getLong(periodCount).toInt()
                        val tmpGeneration = stmt.getLong(generation).toInt()
                        val tmpNextScheduleTimeOverride = stmt.getLong(nextScheduleTimeOverride)
                        val tmpNextScheduleTimeOverrideGeneration =
                            stmt.getLong(nextScheduleTimeOverrideGeneration).toInt()
                        val tmpStopReason = stmt.getLong(stopReason).toInt()
                        // Only trace_tag and backoff_on_system_interruptions are checked for SQL
                        // NULL, which lets these two fields come back as null; every other column
                        // is read without that check.
                        val tmpTraceTag = if (stmt.isNull(traceTag)) null else stmt.getText(traceTag)
                        // Three-state value: null when the column is NULL, otherwise true for a
                        // nonzero value and false for 0.
                        val tmpBackoffOnSystemInterruptions: Boolean? =
                            if (stmt.isNull(backoffOnSystemInterruptions)) {
                                null
                            } else {
                                stmt.getLong(backoffOnSystemInterruptions).toInt() != 0
                            }
                        val tmpRequiredNetworkType: NetworkType =
                            ErrorMapper.toNetworkType(stmt.getLong(requiredNetworkType).toInt())
                        // The network request and content URI triggers are stored as blobs and
                        // decoded by ErrorMapper; input and output blobs are turned into Data with
                        // Data.fromByteArray.
                        val tmpRequiredNetworkRequest = ErrorMapper.toNetworkRequest(
                            stmt.getBlob(requiredNetworkRequest)
                        )
                        val tmpRequiresCharging = stmt.getLong(requiresCharging).toInt() != 0
                        val tmpRequiresDeviceIdle = stmt.getLong(requiresDeviceIdle).toInt() != 0
                        val tmpRequiresBatteryNotLow = stmt.getLong(requiresBatteryNotLow)
                            .toInt() != 0
                        val tmpRequiresStorageNotLow = stmt.getLong(requiresStorageNotLow)
                            .toInt() != 0
                        val tmpTriggerContentUpdateDelay = stmt.getLong(triggerContentUpdateDelay)
                        val tmpTriggerMaxContentDelay = stmt.getLong(triggerMaxContentDelay)
                        val tmpContentUriTriggers = ErrorMapper.toContentUriTriggers(
                            stmt.getBlob(contentUriTriggers)
                        )
                        // Arguments are positional, so their order must match the Constraints
                        // constructor exactly; swapping two of the Boolean flags would still
                        // compile but would mix up the requirements.
                        val tmpConstraints = Constraints(
                            tmpRequiredNetworkRequest,
                            tmpRequiredNetworkType,
                            tmpRequiresCharging,
                            tmpRequiresDeviceIdle,
                            tmpRequiresBatteryNotLow,
                            tmpRequiresStorageNotLow,
                            tmpTriggerContentUpdateDelay,
                            tmpTriggerMaxContentDelay,
                            tmpContentUriTriggers
                        )
                        // WorkSpec is also built positionally, and several neighbouring Long and
                        // Int arguments would still compile in the wrong order, so a new column
                        // must be passed at its matching position.
                        workSpecs.add(
                            WorkSpec(
                                tmpId,
                                tmpState,
                                tmpWorkerClassName,
                                tmpInputMergerClassName,
                                Data.fromByteArray(tmpInput),
                                Data.fromByteArray(tmpOutput),
                                tmpInitialDelay,
                                tmpIntervalDuration,
                                tmpFlexDuration,
                                tmpConstraints,
                                tmpRunAttemptCount,
                                tmpBackoffPolicy,
                                tmpBackoffDelayDuration,
                                tmpLastEnqueueTime,
                                tmpMinimumRetentionDuration,
                                tmpScheduleRequestedAt,
                                tmpRunInForeground,
                                tmpOutOfQuotaPolicy,
                                tmpPeriodCount,
                                tmpGeneration,
                                tmpNextScheduleTimeOverride,
                                tmpNextScheduleTimeOverrideGeneration,
                                tmpStopReason,
                                tmpTraceTag,
                                tmpBackoffOnSystemInterruptions
                            )
                        )
                    }
                } finally {
                    // Closing in finally releases the statement even when a column lookup or a
                    // conversion throws partway through the rows.
                    stmt.close()
                }
                // The list is returned only after the statement has been closed.
                workSpecs
            }
            // Requeues every dead-letter message and clears its last error.
            3 -> {
                val conn = arg as SQLiteConnection
                // The placeholder supplies the new updatedAtEpochMs value, and attempts and
                // nextAttemptAtEpochMs are reset to 0 so the messages can be tried again.
                val stmt = conn.prepare(
                    """
        UPDATE message_queue
        SET status = 'failed', attempts = 0, nextAttemptAtEpochMs = 0,
            lastErrorCode = NULL, lastHttpStatus = NULL,
            updatedAtEpochMs = ?
        WHERE status = 'dead_letter'
        """
                )
                try {
                    stmt.bindLong(1, timeMs)
                    // A single step runs the whole UPDATE, because the statement produces no rows.
                    stmt.step()
                    // Read before close, with no other statement run on this connection in
                    // between, so the count belongs to this UPDATE; it is the value of the try
                    // expression and therefore of the branch. For example, three dead_letter rows
                    // give 3 and none give 0.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }

            // Requeues dead-letter messages that ran out of retries.
            else -> {
                val conn = arg as SQLiteConnection
                // Unlike kind 3, this keeps lastErrorCode and lastHttpStatus, and rows whose
                // lastErrorCode is NULL never pass the LIKE test; a code such as
                // RETRY_EXHAUSTED_TIMEOUT matches, while HTTP_500 does not.
                val stmt = conn.prepare(
                    """
        UPDATE message_queue
        SET status = 'failed', attempts = 0, nextAttemptAtEpochMs = 0,
            updatedAtEpochMs = ?
        WHERE status = 'dead_letter'
          AND lastErrorCode LIKE 'RETRY_EXHAUSTED_%'
        """
                )
                try {
                    stmt.bindLong(1, timeMs)
                    // Same order as kind 3: bind, a single step, then the changed-row count, all
                    // before the statement is closed.
                    stmt.step()
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
        }
    }
}
