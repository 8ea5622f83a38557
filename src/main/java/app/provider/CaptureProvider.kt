package app.provider

import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.RawSmsMessage

/**
 * One wallet provider's parser: matches tells whether a body is a deposit it can read.
 */
interface CaptureProvider {
    val provider: ProviderMetadata
    val version: String

    fun matches(body: String): Boolean

    fun parse(raw: RawSmsMessage): ParsedDepositMessage
}
