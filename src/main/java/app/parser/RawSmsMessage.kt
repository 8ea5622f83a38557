/*
 * Represents one captured SMS and derives three SHA-256 hex keys from it. Each key hashes the
 * sender, one timestamp and the body. They differ in which time they use and how they normalize
 * the text.
 */
package app.parser

import java.util.Locale

data class RawSmsMessage(
    val smsId: String,
    val sender: String,
    val body: String,
    val receivedAtEpochMs: Long,
    val sentAtEpochMs: Long?,
    val captureMode: CaptureMode
) {
    val dedupKey: String
        get() {
            // A sent time of null or 0 or below falls back to the received time, so sentAt=0 and
            // receivedAt=1700 hash with 1700.
            val stableEpoch = (sentAtEpochMs?.takeIf { it > 0 } ?: receivedAtEpochMs)
            // Broadcast ids are left out of the hash, so two broadcast captures with the same
            // sender, time and body get the same key. Inbox captures stay separated by their id.
            val idKey = if (smsId.startsWith("broadcast-")) "broadcast:$stableEpoch" else "inbox:$smsId"
            val base = "${sender.trim().lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")}" +
                "|$stableEpoch|$idKey|$body"
            return ValueHasher.sha256Hex(base)
        }

    val physicalEventKey: String?
        get() {
            // Without a positive sent time there is no key at all. Received time is never used
            // here.
            val sentAt = sentAtEpochMs?.takeIf { it > 0 } ?: return null
            val base = listOf(
                "physical-event-v1",
                ValueHasher.normalizeKey(sender),
                body.trim().lowercase(Locale.ROOT).replace("\\s+".toRegex(), " "),
                sentAt.toString()
            ).joinToString("|")
            return ValueHasher.sha256Hex(base)
        }

    val sourceEventKey: String
        get() {
            val stableTime = sentAtEpochMs?.takeIf { it > 0 }
            val timeLabel = if (stableTime != null) "sent" else "received"
            val eventMs = stableTime ?: receivedAtEpochMs
            // The label keeps a sent-time key and a received-time key apart even when both hold
            // the same millisecond value.
            val parts = listOf("source-event-v1", ValueHasher.normalizeKey(sender), timeLabel, eventMs.toString(), body)
            // Each part is prefixed with its UTF-8 byte length so part boundaries stay unambiguous.
            val frame = parts.joinToString(separator = "") { part ->
                "${part.toByteArray(Charsets.UTF_8).size}:$part|"
            }
            return ValueHasher.sha256Hex(frame)
        }
}
