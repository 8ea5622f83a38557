/*
 * Parses deposit-transfer SMS bodies for the "jaib" provider into a ParsedDepositMessage. Parsing
 * runs in a fixed order: the amount at the start of the body, a balance marker further on, the
 * transfer label between those two matches, and an identity tail after the balance. The identity
 * tail is split into a name, account digits and a trailing part. Each step adds keys to the
 * missing and uncertain sets. Those sets, the AccountStatus and the NameStatus then decide the
 * ParseQuality. A body that fails matches is returned at once through
 * SmsTextNormalizer.buildParsedTransfer with a failure code.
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

class DepositTransferParser : CaptureProvider {
    /**
     * Allowed lengths for the normalized account digits, 7 to 20 inclusive, passed to
     * SmsTextNormalizer.matchLength to get the AccountStatus.
     */
    private val accountLengths = (7..20).toSet()

    /**
     * Looked up once when the parser is built; its id and canonicalSender go into every successful
     * result.
     */
    override val provider: ProviderMetadata =
        ProviderRegistry.requireProvider("jaib")

    override val version: String = "2.2.0-kotlin"

    /**
     * Anchored at the start of the trimmed body, so the amount must come first. The opening word
     * accepts four alef forms, which matters because the regexes run on the raw text, not the
     * normalized text. Group 1 allows Latin and Arabic-Indic digits plus comma and Arabic
     * thousands separators. Group 2 is an optional currency token whose dotted form may contain
     * spaces.
     */
    private val amountPattern = Regex(
        "^\\s*[اأإآ]ضيف\\s+([0-9٠-٩٬,]+)\\s*(ر\\s*\\.\\s*ي|ريال)?",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Not anchored, so find returns the first balance marker anywhere in the body; its range is
     * later used to cut both the label and the identity tail.
     */
    private val balancePattern = Regex(
        "رص\\s*:\\s*([0-9٠-٩٬,]+)\\s*(ر\\s*\\.\\s*ي|ريال)?",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Applied only to the text after the balance match and anchored at its start, so a marker word
     * elsewhere does not start the identity tail.
     */
    private val namePattern = Regex("^\\s*من\\s+")

    /**
     * Layout "name - digits". The name is matched lazily up to any of several dash characters, and
     * everything after the dash must be digits, '+' or spaces.
     */
    private val dashedIdentityPattern = Regex(
        "^(.*?)[\\-‐‑‒–—]\\s*([+0-9٠-٩][+0-9٠-٩\\s]*)$",
    )

    /**
     * Layout "digits then optional text". Group 2 must start with a non-digit, so a run of digit
     * groups stays in group 1 and is not split off.
     */
    private val identityPattern = Regex(
        "^([+0-9٠-٩][+0-9٠-٩\\s]*?)(?:\\s+([^0-9٠-٩].*))?$",
    )

    /**
     * Layout "name digits" with no dash. The name must end in a non-digit before the whitespace,
     * so the trailing digit run goes wholly to group 2.
     */
    private val identityTailPattern = Regex(
        "^(.*?\\D)\\s+([+0-9٠-٩][+0-9٠-٩\\s]*)$",
    )

    /**
     * Checks the normalized text for the opening word and the transfer keyword. Because it
     * normalizes first, it accepts spelling variants that the raw-text regexes must also cover.
     */
    override fun matches(body: String): Boolean {
        val normalized = SmsTextNormalizer.normalizeArabic(body)

        return normalized.startsWith("اضيف") &&
            normalized.contains("تحويل")
    }

    override fun parse(raw: RawSmsMessage): ParsedDepositMessage {
        // The body is trimmed before matching, so leading whitespace cannot break the start
        // anchors in matches or amountPattern.
        val body = raw.body.trim()

        if (!matches(body)) {
            return SmsTextNormalizer.buildParsedTransfer(
                provider = provider,
                version = version,
                raw = raw,
                failure = "message_does_not_match_deposit_transfer",
            )
        }

        // Sets, so a key is recorded once even if several checks flag it; insertion order is kept
        // when converted to lists.
        val missing = mutableSetOf<String>()
        val uncertain = mutableSetOf<String>()

        val amountMatch = amountPattern.find(body)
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

        val balanceRaw = balanceMatch
            ?.groupValues
            ?.getOrNull(1)
            ?.trimToNull()

        val balanceAfter = SmsTextNormalizer.parseAmount(balanceRaw)

        if (balanceAfter == null) {
            missing += "balance_after"
        }

        // The label is the text strictly between the end of the amount match and the start of the
        // balance match. For example, with the amount match ending at index 19 and the balance
        // match starting at 40, substring(20, 40) is trimmed. If the balance comes before the
        // amount, or either is missing, the label is null.
        val transferLabel =
            if (
                amountMatch != null &&
                balanceMatch != null &&
                balanceMatch.range.first > amountMatch.range.last
            ) {
                body
                    .substring(
                        amountMatch.range.last + 1,
                        balanceMatch.range.first,
                    )
                    .trim()
                    .trimToNull()
            } else {
                null
            }

        if (transferLabel == null) {
            missing += "transfer_label"
        }

        // A null label normalizes as an empty string, which matches neither keyword below and
        // gives OTHER_TRANSFER.
        val normalizedTransferLabel =
            SmsTextNormalizer.normalizeArabic(
                transferLabel ?: "",
            )

        // Branches are tried in order on the normalized label; a label containing both phrases
        // becomes SHARED_TRANSFER.
        val transferType =
            when {
                normalizedTransferLabel.contains("تحويل مشترك") -> {
                    TransferType.SHARED_TRANSFER
                }

                normalizedTransferLabel.contains("تحويل من محفظه/بنك") -> {
                    TransferType.WALLET_BANK_TRANSFER
                }

                else -> {
                    TransferType.OTHER_TRANSFER
                }
            }

        // The tail is whatever follows the name marker after the balance. With no balance match,
        // or no marker, it is null and every identity field stays null.
        val identityTailRaw =
            if (balanceMatch != null) {
                val afterBalance =
                    body.substring(balanceMatch.range.last + 1)

                val markerMatch =
                    namePattern.find(afterBalance)

                markerMatch
                    ?.let { afterBalance.substring(it.range.last + 1) }
                    ?.trim()
                    ?.trimToNull()
            } else {
                null
            }

        if (identityTailRaw == null) {
            missing += "identity_tail"
        }

        var counterpartyName: String? = null
        var maskedAccountRaw: String? = null
        var phoneSuffix: String? = null

        // Try the known layouts of the identity tail in turn; an unstructured tail is kept as the name.
        if (identityTailRaw != null) {
            val dashedMatch =
                dashedIdentityPattern.matchEntire(identityTailRaw)

            if (dashedMatch != null) {
                counterpartyName =
                    dashedMatch
                        .groupValues
                        .getOrNull(1)
                        ?.trimToNull()

                maskedAccountRaw =
                    dashedMatch
                        .groupValues
                        .getOrNull(2)
                        ?.trimToNull()
            } else {
                val identityMatch =
                    identityPattern.matchEntire(identityTailRaw)

                if (identityMatch != null) {
                    maskedAccountRaw =
                        identityMatch
                            .groupValues
                            .getOrNull(1)
                            ?.trimToNull()

                    phoneSuffix =
                        identityMatch
                            .groupValues
                            .getOrNull(2)
                            ?.trimToNull()
                } else {
                    val taggedTailMatch =
                        identityTailPattern.matchEntire(identityTailRaw)

                    if (taggedTailMatch != null) {
                        counterpartyName =
                            taggedTailMatch
                                .groupValues
                                .getOrNull(1)
                                ?.trimToNull()

                        maskedAccountRaw =
                            taggedTailMatch
                                .groupValues
                                .getOrNull(2)
                                ?.trimToNull()
                    } else {
                        counterpartyName = identityTailRaw
                        uncertain += "identity_tail_not_structured"
                    }
                }
            }
        }

        // normalizeAmount is reused on the account text, and its result feeds both the length
        // check and expectsPhoneSuffix.
        val maskedAccountNormalized =
            SmsTextNormalizer.normalizeAmount(
                maskedAccountRaw,
            )

        val accountStatus =
            SmsTextNormalizer.matchLength(
                maskedAccountNormalized,
                accountLengths,
            )

        // The when stops at the first true branch, so a missing account is only listed as missing
        // and never also as partial or wrong length.
        when {
            maskedAccountRaw == null -> {
                missing += "account"
            }

            accountStatus == AccountStatus.PARTIAL -> {
                uncertain += "account_is_partial"
            }

            accountStatus == AccountStatus.UNEXPECTED_LENGTH -> {
                uncertain += "account_has_unexpected_length"
            }
        }

        // True whenever account digits were produced, whatever their AccountStatus.
        val expectsPhoneSuffix =
            maskedAccountNormalized != null

        var nameStatus =
            SmsTextNormalizer.classifyTruncation(
                counterpartyName,
            )

        // A long message without an account may have had the name cut off.
        if (
            nameStatus == NameStatus.PRESENT_UNVERIFIED &&
            raw.body.codePointCount(0, raw.body.length) >= 68 &&
            !expectsPhoneSuffix
        ) {
            nameStatus = NameStatus.POSSIBLY_TRUNCATED
        }

        // For example, a 70 code-point message with a name and no account digits ends up
        // POSSIBLY_TRUNCATED through the check above and records name_may_be_truncated. A null
        // name is only listed as missing.
        if (counterpartyName == null) {
            missing += "name"
        } else if (
            nameStatus == NameStatus.POSSIBLY_TRUNCATED
        ) {
            uncertain += "name_may_be_truncated"
        }

        // Branch order matters. A missing amount or label gives UNPARSED even when the identity is
        // complete. COMPLETE_IDENTITY needs a COMPLETE account and an unflagged name. MINIMAL
        // needs the balance, account and name all absent. Every other case is PARTIAL_IDENTITY.
        val parseQuality =
            when {
                numericAmount == null ||
                    transferLabel == null -> {
                    ParseQuality.UNPARSED
                }

                accountStatus == AccountStatus.COMPLETE &&
                    nameStatus == NameStatus.PRESENT_UNVERIFIED -> {
                    ParseQuality.COMPLETE_IDENTITY
                }

                balanceAfter == null &&
                    accountStatus == AccountStatus.MISSING &&
                    nameStatus == NameStatus.MISSING -> {
                    ParseQuality.MINIMAL
                }

                else -> {
                    ParseQuality.PARTIAL_IDENTITY
                }
            }

        // The raw message is kept alongside both raw and parsed values of the amount, balance and
        // account. The facts map records the 70-character assumption that goes with the 68
        // code-point threshold used above.
        return ParsedDepositMessage(
            providerId = provider.id,
            senderId = provider.canonicalSender,
            parserVersion = version,
            raw = raw,
            providedAmount = numericAmount,
            providedAmountRaw = amountRaw,
            currencyToken = currencyToken,
            transferType = transferType,
            transferLabel = transferLabel,
            balanceAfter = balanceAfter,
            balanceAfterRaw = balanceRaw,
            counterpartyName = counterpartyName,
            maskedAccountRaw = maskedAccountRaw,
            maskedAccountNormalized = maskedAccountNormalized,
            phoneSuffix = phoneSuffix,
            parseQuality = parseQuality,
            accountStatus = accountStatus,
            nameStatus = nameStatus,
            missingFields = missing.toList(),
            uncertainFields = uncertain.toList(),
            providerSpecificFacts = mapOf(
                "message_family" to "deposit_transfer",
                "sms_limit_assumption" to 70,
            ),
        )
    }
}
