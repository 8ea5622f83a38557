/*
 * Accepts any message the classifier reads as an incoming transfer. It builds the parsed result
 * with the shared normalizer, under this provider's metadata and version, always passing the same
 * fixed failure string.
 */
package app.provider

import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.RawSmsMessage

class CaptureOnlyProvider(override val provider: ProviderMetadata) : CaptureProvider {
    override val version = "capture-only-1.0.0-kotlin"

    override fun matches(body: String): Boolean =
        MessageClassifier.isIncomingTransfer(body)

    override fun parse(raw: RawSmsMessage): ParsedDepositMessage =
        SmsTextNormalizer.buildParsedTransfer(
            provider = provider,
            version = version,
            raw = raw,
            failure = "provider_capture_only_awaiting_verified_message_samples"
        )
}
