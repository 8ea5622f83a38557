package app.sender

import java.time.Instant
import java.time.OffsetDateTime

object DateParser {
    /** Reads an ISO-8601 time with an offset, e.g. "2026-12-12T10:00:00+03:00". */
    fun parseTimestampToEpochMs(value: String): Long = OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli()

    /** Writes the time in UTC, e.g. "2026-12-12T07:00:00Z". */
    fun formatEpochMs(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()
}
