/*
 * Carries the result of parsing one deposit message, keeping the raw input beside the extracted
 * values.
 */
package app.parser

import java.math.BigDecimal

/**
 * Amounts and balances pair a nullable BigDecimal with the raw text it came from. The
 * missingFields and uncertainFields lists name fields the parser could not read or could not
 * trust. providerSpecificFacts holds extra values outside these typed fields.
 */
data class ParsedDepositMessage(
    val providerId: String,
    val senderId: String,
    val parserVersion: String,
    val raw: RawSmsMessage,
    val providedAmount: BigDecimal?,
    val providedAmountRaw: String?,
    val currencyToken: String?,
    val transferType: TransferType,
    val transferLabel: String?,
    val balanceAfter: BigDecimal?,
    val balanceAfterRaw: String?,
    val counterpartyName: String?,
    val maskedAccountRaw: String?,
    val maskedAccountNormalized: String?,
    val phoneSuffix: String?,
    val parseQuality: ParseQuality,
    val accountStatus: AccountStatus,
    val nameStatus: NameStatus,
    val missingFields: List<String>,
    val uncertainFields: List<String>,
    val providerSpecificFacts: Map<String, Any?>,
)
