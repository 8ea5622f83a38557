/*
 * Parses deposit-notification SMS bodies for the "mfloos" provider, which carry an amount, a
 * sender name and a reference number but no balance or account. Line endings are unified and the
 * text is trimmed. matches then checks the opening phrase and both field markers on normalized
 * text, and three regexes read the amount, the name and the reference digits. The ParseQuality
 * depends only on whether the amount, name and reference were found. The reference goes into the
 * provider facts.
 */
package app.provider

import app.parser.AccountStatus
import app.parser.ParseQuality
import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.ProviderRegistry
import app.parser.RawSmsMessage
import app.parser.TransferType
import java.util.regex.Pattern

class MfloosDepositParser : CaptureProvider {
    override val provider: ProviderMetadata =
        ProviderRegistry.requireProvider("mfloos")

    override val version: String = "1.0.0-kotlin"

    /**
     * Anchored at the start and accepts both alef spellings of the second word. Group 2 is an
     * optional currency token.
     */
    private val amountPattern = Regex(
        "^\\s*تم\\s+[إا]يداع\\s+مبلغ\\s+" +
            "([0-9٠-٩.,٬٫]+)\\s*(YER|ر\\s*\\.\\s*ي|ريال)?",
        RegexOption.IGNORE_CASE,
    )

    /**
     * DOT_MATCHES_ALL lets the name span line breaks. The lazy group stops at the first reference
     * marker, accepting an ASCII or full-width colon, and the trailing \s* keeps whitespace out of
     * the name.
     */
    private val namePattern = Regex(
        "من\\s*[:：]\\s*(.+?)\\s*" +
            "(?=المرجع\\s*[:：])",
        setOf(
            RegexOption.IGNORE_CASE,
            RegexOption.DOT_MATCHES_ALL,
        ),
    )

    /**
     * Captures only the leading run of Latin or Arabic-Indic digits after the reference marker.
     */
    private val referencePattern = Regex(
        "المرجع\\s*[:：]\\s*([0-9٠-٩]+)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * All three conditions must hold. The two field markers are searched anywhere in the
     * normalized text, using Pattern objects compiled on each call.
     */
    override fun matches(body: String): Boolean {
        val normalized =
            SmsTextNormalizer.normalizeArabic(body)

        return normalized.startsWith("تم ايداع مبلغ") &&
            Pattern
                .compile(
                    "من\\s*[:：]",
                )
                .matcher(normalized)
                .find() &&
            Pattern
                .compile(
                    "المرجع\\s*[:：]",
                )
                .matcher(normalized)
                .find()
    }

    override fun parse(raw: RawSmsMessage): ParsedDepositMessage {
        // CRLF is replaced before lone CR, so "\r\n" becomes one "\n" and not two.
        val body = raw.body
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()

        if (!matches(body)) {
            return SmsTextNormalizer.buildParsedTransfer(
                provider = provider,
                version = version,
                raw = raw,
                failure = "message_does_not_match_mfloos_deposit",
            )
        }

        val missing = mutableSetOf<String>()
        val uncertain = mutableSetOf<String>()

        val amountMatch = amountPattern.find(body)
        val nameMatch = namePattern.find(body)
        val referenceMatch = referencePattern.find(body)

        val amountRaw = amountMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        val numericAmount = SmsTextNormalizer.parseAmount(amountRaw)

        val currencyToken = amountMatch
            ?.groupValues
            ?.getOrNull(2)
            ?.replace(" ", "")
            ?.trimToNull()

        if (numericAmount == null) {
            missing += "amount"
        }

        // Recorded as uncertain only; a missing currency does not lower the ParseQuality.
        if (currencyToken == null) {
            uncertain += "currency_not_explicit"
        }

        val counterpartyName = nameMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        if (counterpartyName == null) {
            missing += "name"
        }

        val referenceRaw = referenceMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        // normalizeAmount is reused on the reference text, and its result's length is reported in
        // the facts map.
        val referenceNormalized =
            SmsTextNormalizer.normalizeAmount(
                referenceRaw,
            )

        if (referenceNormalized == null) {
            missing += "reference"
        }

        val nameStatus =
            SmsTextNormalizer.classifyTruncation(
                counterpartyName,
            )

        // COMPLETE_IDENTITY is never returned. MINIMAL needs both name and reference absent, so
        // having exactly one of them falls to the else branch and still gives PARTIAL_IDENTITY.
        val parseQuality =
            when {
                numericAmount == null -> {
                    ParseQuality.UNPARSED
                }

                counterpartyName != null &&
                    referenceNormalized != null -> {
                    ParseQuality.PARTIAL_IDENTITY
                }

                counterpartyName == null &&
                    referenceNormalized == null -> {
                    ParseQuality.MINIMAL
                }

                else -> {
                    ParseQuality.PARTIAL_IDENTITY
                }
            }

        // The balance and account fields are always null with accountStatus MISSING, and the facts
        // map records that this format carries neither.
        return ParsedDepositMessage(
            providerId = provider.id,
            senderId = provider.canonicalSender,
            parserVersion = version,
            raw = raw,
            providedAmount = numericAmount,
            providedAmountRaw = amountRaw,
            currencyToken = currencyToken,
            transferType = TransferType.WALLET_BANK_TRANSFER,
            transferLabel = "تم إيداع مبلغ",
            balanceAfter = null,
            balanceAfterRaw = null,
            counterpartyName = counterpartyName,
            maskedAccountRaw = null,
            maskedAccountNormalized = null,
            phoneSuffix = null,
            parseQuality = parseQuality,
            accountStatus =
                AccountStatus.MISSING,
            nameStatus = nameStatus,
            missingFields = missing.toList(),
            uncertainFields = uncertain.toList(),
            providerSpecificFacts = mapOf(
                "message_family" to
                    "wallet_deposit_notification",
                "reference_raw" to referenceRaw,
                "reference_normalized_digits" to
                    referenceNormalized,
                "reference_digits_count" to
                    referenceNormalized?.length,
                "balance_is_not_present_in_format" to
                    true,
                "sender_account_is_not_present_in_format" to
                    true,
            ),
        )
    }
}
