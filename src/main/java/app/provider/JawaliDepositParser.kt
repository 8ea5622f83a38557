/*
 * Parses received-amount SMS bodies for the "jawali" provider. The body is checked with matches on
 * normalized text, then three independent regexes on the trimmed raw text pull out the amount, the
 * sender's number and the balance. The account text decides the AccountStatus and the missing or
 * uncertain keys. The amount, account and balance then decide the ParseQuality. This format
 * carries no name, so the name fields are fixed as absent.
 */
package app.provider

import app.parser.AccountStatus
import app.parser.NameStatus
import app.parser.ParseQuality
import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.ProviderRegistry
import app.parser.RawSmsMessage
import app.parser.TransferType

class JawaliDepositParser : CaptureProvider {
    private val accountLengths = (7..20).toSet()

    override val provider: ProviderMetadata =
        ProviderRegistry.requireProvider("jawali")

    override val version: String = "1.2.0-kotlin"

    /**
     * Anchored at the start; it tolerates an opening parenthesis because whole bodies may be
     * wrapped in parentheses. Group 1 also admits '.' and Arabic decimal separators, and group 2
     * is an optional currency token, including a Latin code.
     */
    private val amountPattern = Regex(
        "^\\s*\\(?\\s*استلمت\\s+مبلغ\\s+([0-9٠-٩.,٬٫]+)\\s*(YER|ر\\s*\\.\\s*ي|ريال)?",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Captures the counterparty number between the sender marker and the balance phrase, which is
     * required by the lookahead. An optional prefix of up to four letters or a '+' must be
     * followed directly by a digit, then digits, spaces or hyphens, matched lazily. For example,
     * "AB771234567" before the balance phrase is captured whole.
     */
    private val accountPattern =
        Regex(
            "\\sمن\\s+((?:[\\p{L}]{1,4}|\\+)?" +
                "[0-9٠-٩][0-9٠-٩\\s-]*?)" +
                "(?=\\s+رصيدك\\s+هو)",
            RegexOption.IGNORE_CASE,
        )

    private val balancePattern = Regex(
        "رصيدك\\s+هو\\s+([0-9٠-٩.,٬٫]+)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Strips one pair of enclosing parentheses; the length check stops a lone "(" or ")" from
     * being reduced to an out-of-range substring. The text is trimmed again before the three
     * keyword checks.
     */
    override fun matches(body: String): Boolean {
        var normalized =
            SmsTextNormalizer.normalizeArabic(body)

        if (
            normalized.length >= 2 &&
            normalized.startsWith("(") &&
            normalized.endsWith(")")
        ) {
            normalized = normalized.substring(
                1,
                normalized.lastIndex,
            )
        }

        normalized = normalized.trim()

        return normalized.startsWith("استلمت مبلغ") &&
            normalized.contains(" من ") &&
            normalized.contains("رصيدك هو")
    }

    override fun parse(raw: RawSmsMessage): ParsedDepositMessage {
        // Trimmed so the start anchor in amountPattern and the parenthesis handling in matches see
        // the first real character.
        val body = raw.body.trim()

        if (!matches(body)) {
            return SmsTextNormalizer.buildParsedTransfer(
                provider = provider,
                version = version,
                raw = raw,
                failure = "message_does_not_match_jawali_deposit",
            )
        }

        val missing = mutableSetOf<String>()
        val uncertain = mutableSetOf<String>()

        val amountMatch = amountPattern.find(body)
        val accountMatch = accountPattern.find(body)
        val balanceMatch = balancePattern.find(body)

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

        // Flagged only as uncertain, not missing, since the amount can still parse without a
        // currency token.
        if (currencyToken == null) {
            uncertain += "currency_not_explicit"
        }

        val maskedAccountRaw = accountMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        val maskedAccountNormalized =
            SmsTextNormalizer.normalizeAmount(
                maskedAccountRaw,
            )

        val accountStatus =
            SmsTextNormalizer.matchLength(
                maskedAccountNormalized,
                accountLengths,
            )

        // First true branch wins, so a null account is never also flagged for length.
        when {
            maskedAccountRaw == null -> {
                missing += "account"
            }

            accountStatus == AccountStatus.PARTIAL -> {
                uncertain += "account_is_partial"
            }

            accountStatus ==
                AccountStatus.UNEXPECTED_LENGTH -> {
                uncertain +=
                    "account_has_unexpected_length"
            }
        }

        val balanceRaw = balanceMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        val balanceAfter = SmsTextNormalizer.parseAmount(balanceRaw)

        if (balanceAfter == null) {
            missing += "balance_after"
        }

        // Both non-failing identity branches return PARTIAL_IDENTITY, so this parser never reports
        // COMPLETE_IDENTITY. MINIMAL needs both the balance and the account to be absent.
        val parseQuality =
            when {
                numericAmount == null -> {
                    ParseQuality.UNPARSED
                }

                accountStatus == AccountStatus.COMPLETE &&
                    balanceAfter != null -> {
                    ParseQuality.PARTIAL_IDENTITY
                }

                balanceAfter == null &&
                    accountStatus == AccountStatus.MISSING -> {
                    ParseQuality.MINIMAL
                }

                else -> {
                    ParseQuality.PARTIAL_IDENTITY
                }
            }

        // The type and label are fixed for this format, the name is always null, and nameStatus is
        // always MISSING.
        return ParsedDepositMessage(
            providerId = provider.id,
            senderId = provider.canonicalSender,
            parserVersion = version,
            raw = raw,
            providedAmount = numericAmount,
            providedAmountRaw = amountRaw,
            currencyToken = currencyToken,
            transferType = TransferType.WALLET_BANK_TRANSFER,
            transferLabel = "استلمت مبلغ",
            balanceAfter = balanceAfter,
            balanceAfterRaw = balanceRaw,
            counterpartyName = null,
            maskedAccountRaw = maskedAccountRaw,
            maskedAccountNormalized =
                maskedAccountNormalized,
            phoneSuffix = null,
            parseQuality = parseQuality,
            accountStatus = accountStatus,
            nameStatus = NameStatus.MISSING,
            missingFields = missing.toList(),
            uncertainFields = uncertain.toList(),
            providerSpecificFacts = mapOf(
                "message_family" to
                    "wallet_deposit_received",
                "counterparty_type" to
                    "mobile_number",
                "account_prefix" to
                    maskedAccountRaw
                        ?.takeWhile {
                            // Only the letters before the first non-letter are kept, so
                            // "AB771234567" gives "AB". A number starting with '+' or a digit
                            // gives an empty string, which becomes null.
                            it.isLetter()
                        }
                        ?.takeIf { it.isNotEmpty() },
                "delivery_phone_digits" to
                    maskedAccountNormalized,
                "name_is_not_present_in_format" to
                    true,
            ),
        )
    }
}
