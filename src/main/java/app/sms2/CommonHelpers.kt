/*
 * Gathers unrelated helpers behind one abstract font-creation type. Subclasses must supply the two
 * Typeface builders, and resource fonts go through a temporary file by default. The companion
 * functions keep no fields and do not depend on each other, with two exceptions: toDuration relies
 * on coerceIn and durationOfMillis, and both JSON builders validate or enrich values through the
 * sender and parser helpers. The rest covers SQLite argument binding, range checks, future wiring,
 * saved-state Bundle reads, and turning an activation-code JSON or a locally stored SMS record
 * into validated objects or an outgoing JSON payload.
 */
package app.sms2

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.FontStyle
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.provider.FontsContract.FontInfo
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry
import androidx.sqlite.db.SupportSQLiteProgram
import app.parser.CaptureMode
import app.parser.ProviderRegistry
import app.parser.RawSmsMessage
import app.parser.ValueHasher
import app.sender.ActivationQr
import app.sender.DateParser
import app.sender.DeviceSession
import app.sender.SenderAliasParser
import compat.BundleApi34
import kotlin.math.abs
import kotlin.time.DurationUnit
import org.json.JSONObject
import state.SavedParcelable

/**
 * Subclasses must implement createFromFontFamily and createFromFontInfo, and may override the
 * fallback and resource-file builders; the variant constructor argument is not stored.
 */
abstract class CommonHelpers {

    constructor()

    constructor(variant: Int)

    abstract fun createFromFontFamily(
        context: Context,
        family: FamilyResourceEntry,
        resources: Resources,
        options: Int,
    ): Typeface?

    abstract fun createFromFontInfo(
        context: Context,
        fonts: Array<FontInfo>,
        options: Int,
    ): Typeface?

    open fun createFromFontInfoWithFallback(
        context: Context,
        fonts: List<*>,
        options: Int,
    ): Typeface? {
        // Unless a subclass overrides this method, every call throws, so callers must reach it
        // only through an implementation that supports it.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    open fun createFromResourceFile(
        context: Context,
        resources: Resources,
        resId: Int,
        cookie: String?,
        options: Int,
    ): Typeface? {
        // A null temp file from JsonHelpers ends the attempt with null before any copying is
        // tried.
        val tempFile = JsonHelpers.createTempFontFile(context) ?: return null
        try {
            // A failed copy deletes the temp file and returns null, so no unusable file is left
            // behind.
            if (!JsonHelpers.copyResourceToFile(tempFile, resources, resId)) {
                tempFile.delete()
                return null
            }
            // The file is deleted only after createFromFile returns, because the Typeface is read
            // from that path.
            val result = Typeface.createFromFile(tempFile.path)
            tempFile.delete()
            return result
        } catch (e: RuntimeException) {
            tempFile.delete()
            return null
        } catch (th: Throwable) {
            tempFile.delete()
            throw th
        }
    }

    companion object {

        /**
         * SQLite parameters are 1-based, so the element at array index 0 is bound to parameter 1.
         * A null array binds nothing. Float is widened to double, and Int, Short and Byte are
         * widened to long. Boolean is bound as 1 or 0, and any other type (for example Char)
         * throws IllegalArgumentException for that parameter. Parameters before it have already
         * been bound at that point.
         */
        fun bindArguments(statement: SupportSQLiteProgram, args: Array<Any?>?) {
            if (args == null) return
            args.forEachIndexed { index, value ->
                val bindingIndex = index + 1
                when (value) {
                    null -> statement.bindNull(bindingIndex)
                    is ByteArray -> statement.bindBlob(bindingIndex, value)
                    is Float -> statement.bindDouble(bindingIndex, value.toDouble())
                    is Double -> statement.bindDouble(bindingIndex, value)
                    is Long -> statement.bindLong(bindingIndex, value)
                    is Int -> statement.bindLong(bindingIndex, value.toLong())
                    is Short -> statement.bindLong(bindingIndex, value.toLong())
                    is Byte -> statement.bindLong(bindingIndex, value.toLong())
                    is String -> statement.bindString(bindingIndex, value)
                    is Boolean -> statement.bindLong(bindingIndex, if (value) 1L else 0L)
                    else ->
                        throw IllegalArgumentException(
                            "Cannot bind $value at index $bindingIndex Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String",
                        )
                }
            }
        }

        /**
         * Valid radixes are Character.MIN_RADIX through MAX_RADIX inclusive (2..36), so
         * checkRadix(37) throws and checkRadix(36) passes.
         */
        fun checkRadix(radix: Int) {
            if (radix !in IntRange(Character.MIN_RADIX, Character.MAX_RADIX)) {
                throw IllegalArgumentException(
                    "radix $radix was not in valid range ${IntRange(Character.MIN_RADIX, Character.MAX_RADIX)}",
                )
            }
        }

        /**
         * An inverted range throws, but minimum == maximum is allowed and always returns that
         * bound; for example, value 15 with range 0..10 returns 10, and -3 returns 0.
         */
        fun coerceIn(value: Int, minimum: Int, maximum: Int): Int {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.",
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        /**
         * Same clamping as the Int overload for Long values; toDuration uses it to bound converted
         * milliseconds.
         */
        fun coerceIn(value: Long, minimum: Long, maximum: Long): Long {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.",
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        /** Raw duration holding milliseconds: the value shifted left with the low bit set. */
        fun durationOfMillis(normalMillis: Long): Long {
            // The result is always odd. For example, 5 ms gives (5 shl 1) + 1 = 11, which sets it
            // apart from the even values the nanosecond branch of toDuration produces.
            return (normalMillis shl 1) + 1L
        }

        fun selectBestFontMatch(matches: Array<FontInfo>, flags: Int): FontInfo? {
            // Only the BOLD and ITALIC bits of flags matter; BOLD targets weight 700 and otherwise
            // 400.
            val targetWeight = if (flags and Typeface.BOLD != 0) FontStyle.FONT_WEIGHT_BOLD else FontStyle.FONT_WEIGHT_NORMAL
            val targetItalic = flags and Typeface.ITALIC != 0
            var bestMatch: FontInfo? = null
            var bestScore = Int.MAX_VALUE
            for (match in matches) {
                // Weight distance counts double and an italic mismatch adds 1. With BOLD
                // requested, a non-italic weight-600 font scores 200 while an italic weight-700
                // font scores 1, so the italic 700 wins. Ties keep the earlier entry because only
                // a strictly lower score replaces it, and an empty array returns null.
                val score = abs(match.weight - targetWeight) * 2 + (if (match.isItalic == targetItalic) 0 else 1)
                if (bestMatch == null || bestScore > score) {
                    bestMatch = match
                    bestScore = score
                }
            }
            return bestMatch
        }

        /** Builds a future that the resolver completes through the attached completer. */
        fun getFuture(resolver: FutureResolver): CompleterFuture {
            // The result future is set on the completer before the CompleterFuture is built, and
            // completer.future is set before the resolver sees the completer, so the resolver can
            // complete it immediately.
            val completer = FutureCompleter()
            completer.resultFuture = ResultFuture()
            val future = CompleterFuture(completer)
            completer.future = future
            // The tag defaults to the resolver's class and is replaced only when attachCompleter
            // returns a non-null tag.
            completer.tag = resolver.javaClass
            try {
                val tag = resolver.attachCompleter(completer)
                if (tag != null) {
                    completer.tag = tag
                }
            } catch (e: Exception) {
                // An exception from the resolver is not thrown to the caller; it is stored on the
                // future's delegate, so the failure shows up when the future is read.
                future.delegate.setException(e)
            }
            return future
        }

        fun getParcelableCompat(key: String, bundle: Bundle): Any? {
            // From API 34 the read goes through BundleApi34. Below that, the deprecated untyped
            // getter is used, and any value that is not a SavedParcelable is turned into null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return BundleApi34.getParcelable(key, bundle)
            }
            @Suppress("DEPRECATION")
            val parcelable: Parcelable? = bundle.getParcelable(key)
            return if (parcelable is SavedParcelable) parcelable else null
        }

        fun getRequiredBundle(key: String, bundle: Bundle): Bundle {
            // Bundle.getBundle yields null both for a missing key and for a value of another type,
            // and requireNotNull turns either case into an IllegalArgumentException.
            return requireNotNull(bundle.getBundle(key)) {
                "No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
            }
        }

        /**
         * isSpaceChar adds characters such as the non-breaking space U+00A0, which isWhitespace
         * alone rejects.
         */
        fun isWhitespaceOrSpace(ch: Char): Boolean = Character.isWhitespace(ch) || Character.isSpaceChar(ch)

        fun parseActivationCode(text: String): ActivationQr {
            // Malformed JSON, or any missing required key read with getInt, getString,
            // getJSONArray or getBoolean, throws JSONException before any later check runs.
            val root = JSONObject(text)
            // Only version exactly 2 is accepted; any other number fails with an
            // IllegalArgumentException carrying the message shown.
            require(root.getInt("version") == 2) { "إصدار رمز التفعيل غير مدعوم." }

            // The server URL is passed to validateServerUrl, but its return value is not kept and
            // the URL is not part of the resulting ActivationQr.
            SenderAliasParser.validateServerUrl(root.getString("api_base_url"))
            val activationCode = root.getString("activation_code").trim()
            val organizationReference = root.getString("organization_reference").trim()
            // Length limits apply after trimming, so the code must be 1 to 180 characters and the
            // organization reference 1 to 120.
            require(activationCode.isNotEmpty() && activationCode.length <= 180) {
                "رمز التفعيل غير صالح."
            }
            require(organizationReference.isNotEmpty() && organizationReference.length <= 120) {
                "معرف المنشأة غير صالح."
            }

            val expiresAtEpochMs = DateParser.parseTimestampToEpochMs(root.getString("expires_at"))
            // The expiry must be strictly later than the device clock at parse time; a code
            // expiring this very millisecond is rejected.
            require(expiresAtEpochMs > System.currentTimeMillis()) { "انتهت صلاحية رمز التفعيل." }

            // Provider IDs are collected as a set, and validateProviders receives separate
            // messages for an empty set and for an invalid entry.
            val providers = SenderAliasParser.validateProviders(
                providerIds = SenderAliasParser.readStringSet(root.getJSONArray("provider_ids")),
                emptyMessage = "رمز التفعيل لا يحتوي على مزود.",
                invalidMessage = "رمز التفعيل يحتوي على معرف مزود غير صالح.",
            )

            return ActivationQr(
                activationCode = activationCode,
                organizationReference = organizationReference,
                expiresAtEpochMs = expiresAtEpochMs,
                providerIds = providers,
                backgroundEnabled = root.getBoolean("background_enabled"),
                autoSend = root.getBoolean("auto_send"),
            )
        }

        fun buildSmsRepairPayload(session: DeviceSession, local: JSONObject): JSONObject {
            // Every required section is read up front with getJSONObject, so a local record
            // missing any of them fails with JSONException before any output is built.
            val provider = local.getJSONObject("provider")
            val providerId = provider.getString("id")
            val source = local.getJSONObject("source")
            // The sender is chosen by the first non-blank source in order: the record's own
            // canonical_sender, then session metadata for the provider, then the provider
            // registry, then the observed SMS sender, and finally the provider ID itself.
            val canonicalSender = provider.optString("canonical_sender").takeUnless { it.isBlank() }
                ?: session.providerMetadataById[providerId]?.canonicalSender
                ?: ProviderRegistry.findProvider(providerId)?.canonicalSender
                ?: source.optString("sender").takeUnless { it.isBlank() }
                ?: providerId
            val rawMessage = local.getJSONObject("raw_message")
            val deposit = local.getJSONObject("deposit")
            val amount = deposit.getJSONObject("amount")
            val balanceAfter = deposit.getJSONObject("balance_after")
            val transfer = deposit.getJSONObject("transfer")
            val party = deposit.getJSONObject("party")
            val parsing = local.getJSONObject("parsing")
            // sentAtEpochMs stays null when the key is absent or holds JSON null, and a null value
            // means sent_at is passed to putField as null.
            val sentAtEpochMs = if (
                source.has("sent_at_epoch_ms") && !source.isNull("sent_at_epoch_ms")
            ) {
                source.optLong("sent_at_epoch_ms")
            } else {
                null
            }
            val sentAt = sentAtEpochMs?.let { DateParser.formatEpochMs(it) }
            // The numeric received time is preferred; only when it is absent or null is the
            // received_at text parsed into epoch milliseconds.
            val receivedAtEpochMs = if (
                source.has("received_at_epoch_ms") && !source.isNull("received_at_epoch_ms")
            ) {
                source.optLong("received_at_epoch_ms")
            } else {
                DateParser.parseTimestampToEpochMs(source.getString("received_at"))
            }
            // This message is built only so its sourceEventKey can serve as the fallback event
            // hash, with capture mode set to REPAIR.
            val evidenceMessage = RawSmsMessage(
                smsId = source.getString("sms_id"),
                sender = source.getString("sender"),
                body = rawMessage.getString("text"),
                receivedAtEpochMs = receivedAtEpochMs,
                sentAtEpochMs = sentAtEpochMs,
                captureMode = CaptureMode.REPAIR,
            )
            val sourceEventHash = source.optString("source_event_hash").takeUnless { it.isBlank() }
                ?: evidenceMessage.sourceEventKey
            // When no stored digest exists, the SHA-256 hex is computed from the same raw text
            // that is sent as original_text.
            val rawMessageSha256 = source.optString("raw_message_sha256").takeUnless { it.isBlank() }
                ?: ValueHasher.sha256Hex(rawMessage.getString("text"))
            // A blank or missing stored capture mode falls back to the literal "repair".
            val captureMode = source.optString("capture_mode").takeUnless { it.isBlank() } ?: "repair"

            // Fields marked required are copied with get methods and throw if absent, while
            // optional ones go through JsonHelpers.readField and putField.
            return JSONObject()
                .put("schema_version", "1.0")
                .put("message_id", local.getString("message_id"))
                .put("evidence_code", local.getString("evidence_code"))
                .put("provider", JSONObject().put("id", providerId))
                .put(
                    "source",
                    JSONObject()
                        .put("type", "android_sms")
                        .put("sender", canonicalSender)
                        .put("android_sender_observed", source.getString("sender"))
                        .put("android_sms_id", source.getString("sms_id"))
                        .let { JsonHelpers.putField(it, "physical_event_key", JsonHelpers.readField(source, "physical_event_key")) }
                        .put("source_event_hash", sourceEventHash)
                        .put("raw_message_sha256", rawMessageSha256)
                        .put("capture_mode", captureMode),
                )
                .put(
                    "sms",
                    JSONObject()
                        .put("original_text", rawMessage.getString("text"))
                        .put("received_at", source.getString("received_at"))
                        .let { JsonHelpers.putField(it, "sent_at", sentAt) }
                        .put("character_count", rawMessage.getInt("character_count")),
                )
                .put(
                    "transaction",
                    JSONObject()
                        .let { JsonHelpers.putField(it, "amount", JsonHelpers.readField(amount, "value")) }
                        .put("currency", amount.optString("currency", "YER"))
                        .put("transaction_type", "deposit")
                        .put("transfer_type", transfer.getString("kind"))
                        .let { JsonHelpers.putField(it, "balance_after", JsonHelpers.readField(balanceAfter, "value")) },
                )
                .put(
                    "observed_identity",
                    JSONObject()
                        .let { JsonHelpers.putField(it, "displayed_name", JsonHelpers.readField(party, "name_raw")) }
                        .let { JsonHelpers.putField(it, "normalized_name", JsonHelpers.readField(party, "name_raw")) }
                        .put(
                            "name_completeness",
                            when (party.getString("name_completeness")) {
                                "complete" -> "complete"
                                "missing" -> "missing"
                                "possibly_truncated" -> "possibly_truncated"
                                else -> "unknown"
                            },
                        )
                        .let { JsonHelpers.putField(it, "displayed_account", JsonHelpers.readField(party, "account_raw")) }
                        .let { JsonHelpers.putField(it, "normalized_account", JsonHelpers.readField(party, "account_normalized_digits")) }
                        .put(
                            "account_completeness",
                            when (party.getString("account_completeness")) {
                                "complete" -> "complete"
                                "partial" -> "possibly_truncated"
                                "missing" -> "missing"
                                else -> "unknown"
                            },
                        )
                        .let { JsonHelpers.putField(it, "provider", JsonHelpers.readField(transfer, "channel_raw")) },
                )
                .put("provider_details", deposit.optJSONObject("provider_details") ?: JSONObject())
                .put(
                    "parsing",
                    JSONObject()
                        .put("status", when (parsing.getString("status")) {
                            "complete_identity" -> "complete"
                            "partial_identity", "minimal" -> "partial"
                            else -> "unparsed"
                        })
                        .put("parser_version", parsing.getString("parser_version"))
                        .put("missing_fields", parsing.getJSONArray("missing_fields"))
                        .put("warnings", parsing.getJSONArray("warnings")),
                )
                .put("device", JSONObject().put("installation_id", session.installationId).put("organization_id", session.organizationId))
                .put("imported_at", local.getString("imported_at"))
        }

        /** Raw duration of the value: in nanoseconds when they fit, otherwise in milliseconds. */
        fun toDuration(value: Long, unit: DurationUnit): Long {
            // Values within plus or minus the limit converted into the given unit take the
            // nanosecond branch.
            val nanosecondsUnit = DurationUnit.NANOSECONDS
            val maxInUnit = JsonHelpers.convertDurationUnit(4611686018426999999L, nanosecondsUnit, unit)
            if (-maxInUnit <= value && value <= maxInUnit) {
                // Shifting left by one leaves the low bit clear, which marks a nanosecond value,
                // whereas durationOfMillis sets that bit.
                return JsonHelpers.convertDurationUnit(value, unit, nanosecondsUnit) shl 1
            }
            val millisecondsUnit = DurationUnit.MILLISECONDS
            // Out-of-range values are converted to milliseconds with TimeUnit.convert, clamped to
            // the given bounds, and then tagged with the low bit by durationOfMillis.
            return durationOfMillis(
                coerceIn(
                    millisecondsUnit.timeUnit.convert(value, unit.timeUnit),
                    -4611686018427387903L,
                    4611686018427387903L,
                ),
            )
        }

        fun ensureMainThread() {
            // A thread without a Looper gets null from myLooper, so calls from plain worker
            // threads also fail with IllegalStateException.
            check(Looper.getMainLooper() == Looper.myLooper()) {
                "Must be called from the main thread."
            }
        }
    }
}
