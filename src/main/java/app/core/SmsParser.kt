package app.core

import android.database.Cursor
import android.provider.Telephony
import android.telephony.SmsMessage
import app.parser.CaptureMode
import app.parser.ParsedDepositMessage
import app.parser.RawSmsMessage
import app.parser.ValueHasher
import app.sender.DateParser
import app.sms2.JsonHelpers
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns Android SMS into RawSmsMessage, a parsed deposit into the local JSON kept in the queue,
 * and that JSON into the encrypted payload and back.
 */
class SmsParser {
    fun fromInboxRow(cursor: Cursor, captureMode: CaptureMode): RawSmsMessage = RawSmsMessage(
        smsId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)).toString(),
        sender = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)).orEmpty(),
        body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)).orEmpty(),
        receivedAtEpochMs = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)),
        sentAtEpochMs = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE_SENT)),
        captureMode = captureMode,
    )

    /** The parts of one multipart SMS are joined in order; the broadcast has no stable id. */
    fun fromParts(parts: Array<SmsMessage>, receivedAtEpochMs: Long, captureMode: CaptureMode): RawSmsMessage = RawSmsMessage(
        smsId = "broadcast-$receivedAtEpochMs",
        sender = parts.first().displayOriginatingAddress.orEmpty(),
        body = parts.joinToString("") { it.messageBody.orEmpty() },
        receivedAtEpochMs = receivedAtEpochMs,
        sentAtEpochMs = parts.first().timestampMillis,
        captureMode = captureMode,
    )

    fun toLocalJson(parsed: ParsedDepositMessage, importedAtEpochMs: Long): JSONObject {
        val raw = parsed.raw
        val sourceEventHash = raw.sourceEventKey
        val source = JSONObject()
            .put("sms_id", raw.smsId)
            .put("sender", raw.sender)
            .put("received_at", DateParser.formatEpochMs(raw.receivedAtEpochMs))
            .put("received_at_epoch_ms", raw.receivedAtEpochMs)
            .let { JsonHelpers.putField(it, "sent_at_epoch_ms", raw.sentAtEpochMs?.takeIf { sent -> sent > 0 }) }
            .let { JsonHelpers.putField(it, "physical_event_key", raw.physicalEventKey) }
            .put("source_event_hash", sourceEventHash)
            .put("raw_message_sha256", ValueHasher.sha256Hex(raw.body))
            .put("capture_mode", raw.captureMode.name.lowercase())
        val deposit = JSONObject()
            .put(
                "amount",
                JSONObject().put("currency", "YER")
                    .let { JsonHelpers.putField(it, "value", parsed.providedAmount?.toPlainString()) }
                    .let { JsonHelpers.putField(it, "raw", parsed.providedAmountRaw) }
                    .let { JsonHelpers.putField(it, "currency_raw", parsed.currencyToken) },
            )
            .put(
                "balance_after",
                JSONObject().let { JsonHelpers.putField(it, "value", parsed.balanceAfter?.toPlainString()) }
                    .let { JsonHelpers.putField(it, "raw", parsed.balanceAfterRaw) },
            )
            .put(
                "transfer",
                JSONObject().put("kind", parsed.transferType.name.lowercase())
                    .let { JsonHelpers.putField(it, "label_raw", parsed.transferLabel) }
                    .let { JsonHelpers.putField(it, "channel_raw", parsed.phoneSuffix) },
            )
            .put(
                "party",
                JSONObject().let { JsonHelpers.putField(it, "name_raw", parsed.counterpartyName) }
                    .put("name_completeness", parsed.nameStatus.name.lowercase())
                    .let { JsonHelpers.putField(it, "account_raw", parsed.maskedAccountRaw) }
                    .let { JsonHelpers.putField(it, "account_normalized_digits", parsed.maskedAccountNormalized) }
                    .put("account_completeness", parsed.accountStatus.name.lowercase()),
            )
            .put("provider_details", JSONObject(parsed.providerSpecificFacts))
        return JSONObject()
            .put("message_id", raw.dedupKey)
            .put("evidence_code", sourceEventHash.take(12).uppercase())
            .put("imported_at", DateParser.formatEpochMs(importedAtEpochMs))
            .put("provider", JSONObject().put("id", parsed.providerId).put("canonical_sender", parsed.senderId))
            .put("source", source)
            .put("raw_message", JSONObject().put("text", raw.body).put("character_count", raw.body.codePointCount(0, raw.body.length)))
            .put("deposit", deposit)
            .put(
                "parsing",
                JSONObject()
                    .put("status", parsed.parseQuality.name.lowercase())
                    .put("parser_version", parsed.parserVersion)
                    .put("missing_fields", JSONArray(parsed.missingFields))
                    .put("warnings", JSONArray(parsed.uncertainFields)),
            )
    }

    /** AES-GCM with a fresh 12-byte nonce, stored in front of the ciphertext, all in Base64. */
    fun encrypt(plainText: String, key: ByteArray): String {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(payload: String, key: ByteArray): String {
        val bytes = Base64.getDecoder().decode(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }
}
