/*
 * Normalizes Arabic SMS text and amounts into forms that can be compared, and classifies account
 * and name fields by their shape. It also builds an empty parse result for messages that could not
 * be parsed. parseAmount and normalizeAmount both run arabicToLatinDigits first, so Arabic-Indic
 * digits are handled the same as Latin ones. A String.trimToNull extension sits beside the object.
 */
package app.provider

import app.parser.AccountStatus
import app.parser.NameStatus
import app.parser.ParseQuality
import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.RawSmsMessage
import app.parser.TransferType
import java.math.BigDecimal
import java.util.Locale

object SmsTextNormalizer {
    val diacriticsRegex = Regex("[\\u064B-\\u065F\\u0670\\u0640]")
    val separatorsRegex = Regex("[,٬\\s]")

    val nonDigitRegex = Regex("\\D")

    /**
     * Each step is a plain replacement, applied in order. The diacritics regex removes its
     * characters, several letter variants are folded to one form, and whitespace runs become one
     * space. Then the text is trimmed and lowercased with Locale.ROOT, so the result does not
     * depend on the device locale. Example: "  Ab   C " becomes "ab c".
     */
    fun normalizeArabic(value: String): String =
        value
            .replace(diacriticsRegex, "")
            .replace(Regex("[أإآٱ]"), "ا")
            .replace('ة', 'ه')
            .replace(Regex("\\s+"), " ")
            .trim()
            .lowercase(Locale.ROOT)

    // Maps each Arabic-Indic digit to its Latin counterpart, then the Arabic decimal separator to '.'.
    fun arabicToLatinDigits(value: String): String {
        var result = value
        for (index in 0..9) {
            result = result.replace("٠١٢٣٤٥٦٧٨٩"[index], "0123456789"[index])
        }
        // Only the decimal separator is mapped here. Grouping separators are left for callers such
        // as parseAmount to remove.
        return result.replace('٫', '.')
    }

    // Keeps only the digits of the value, or null when none remain.
    fun normalizeAmount(value: String?): String? =
        value
            ?.let(::arabicToLatinDigits)
            ?.replace(nonDigitRegex, "")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Null or empty text gives MISSING, and a length listed in expectedLengths gives COMPLETE.
     * Otherwise the length is compared with the largest expected length, held in nearest. Shorter
     * text gives PARTIAL, and longer text or an empty set gives UNEXPECTED_LENGTH. Example with
     * {4, 10}: "1234" gives COMPLETE, "12345" gives PARTIAL and "123456789012" gives
     * UNEXPECTED_LENGTH.
     */
    fun matchLength(value: String?, expectedLengths: Set<Int>): AccountStatus {
        val text = value?.takeIf { it.isNotEmpty() } ?: return AccountStatus.MISSING
        if (text.length in expectedLengths) return AccountStatus.COMPLETE
        val nearest = expectedLengths.maxOrNull()
        return if (nearest == null) AccountStatus.UNEXPECTED_LENGTH else if (text.length < nearest) AccountStatus.PARTIAL else AccountStatus.UNEXPECTED_LENGTH
    }

    /**
     * After trimming, text ending in "…" or in two or more dots counts as possibly truncated.
     * Whitespace-only text is not empty, so it falls through to PRESENT_UNVERIFIED.
     */
    fun classifyTruncation(value: String?): NameStatus =
        if (value.isNullOrEmpty()) {
            NameStatus.MISSING
        } else if (value.trim().endsWith("…") || value.trim().endsWith("...") || value.trim().endsWith("..")) {
            NameStatus.POSSIBLY_TRUNCATED
        } else {
            NameStatus.PRESENT_UNVERIFIED
        }

    // Parses a non-negative amount after removing thousands separators and whitespace.
    fun parseAmount(raw: String?): BigDecimal? {
        val cleaned = raw
            ?.let(::arabicToLatinDigits)
            ?.replace(separatorsRegex, "")
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Negative values and malformed numbers give null. Example: "1,250.50" gives 1250.50, "-5"
        // gives null and "1.2.3" gives null.
        return cleaned.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }
    }

    /**
     * Every extracted field is null, MISSING or UNPARSED, and senderId takes the provider's
     * canonical sender rather than the raw one. A null failure leaves uncertainFields empty.
     */
    fun buildParsedTransfer(
        provider: ProviderMetadata,
        version: String,
        raw: RawSmsMessage,
        failure: String?,
    ): ParsedDepositMessage =
        ParsedDepositMessage(
            providerId = provider.id,
            senderId = provider.canonicalSender,
            parserVersion = version,
            raw = raw,
            providedAmount = null,
            providedAmountRaw = null,
            currencyToken = null,
            transferType = TransferType.OTHER_TRANSFER,
            transferLabel = null,
            balanceAfter = null,
            balanceAfterRaw = null,
            counterpartyName = null,
            maskedAccountRaw = null,
            maskedAccountNormalized = null,
            phoneSuffix = null,
            parseQuality = ParseQuality.UNPARSED,
            accountStatus = AccountStatus.MISSING,
            nameStatus = NameStatus.MISSING,
            missingFields = listOf("amount", "transfer_label", "balance_after", "identity_tail", "account"),
            uncertainFields = listOfNotNull(failure),
            providerSpecificFacts = mapOf("message_family" to "deposit_transfer"),
        )
}

/**
 * Empty or whitespace-only input gives null. Otherwise the trimmed text is returned.
 */
fun String.trimToNull(): String? = trim().takeIf { it.isNotEmpty() }
