package app.provider

import app.parser.ParsedDepositMessage
import app.parser.ProviderMetadata
import app.parser.RawSmsMessage

class CaptureOnlyProvider(override val store: ProviderMetadata) : CaptureProvider {
    override val providerId = "capture-only-1.0.0-kotlin"

    override fun isIncomingTransfer(body: String): Boolean =
        MessageClassifier.isIncomingTransfer(body)

    /**
     * Every capture is marked incomplete with a fixed reason, so messages from this provider are
     * stored without full parsing.
     */
    override fun capture(raw: RawSmsMessage): ParsedDepositMessage =
        SmsTextNormalizer.buildParsedTransfer(
            store = store,
            providerId = providerId,
            raw = raw,
            incompleteReason = "provider_capture_only_awaiting_verified_message_samples"
        )
}
