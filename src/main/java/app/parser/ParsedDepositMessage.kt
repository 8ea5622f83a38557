package app.parser

import java.math.BigDecimal

/**
 * Result of parsing one deposit SMS; every extracted field is nullable, and the raw text sits
 * beside its parsed value so gaps can be checked.
 */
data class ParsedDepositMessage(
    val providerId: String,
    val providerCanonicalSender: String,
    val parserVersion: String,
    val raw: RawSmsMessage,
    val amount: BigDecimal?,
    val amountRaw: String?,
    val currencyRaw: String?,
    val transferKind: TransferType,
    val transferLabelRaw: String?,
    val balanceAfter: BigDecimal?,
    val balanceRaw: String?,
    val nameRaw: String?,
    val accountRaw: String?,
    val accountNormalized: String?,
    val channelRaw: String?,
    val parseStatus: ParseQuality,
    val accountCompleteness: AccountStatus,
    val nameCompleteness: NameStatus,
    val missingFields: List<String>,
    val warnings: List<String>,
    val providerDetails: Map<String, String>,
)
