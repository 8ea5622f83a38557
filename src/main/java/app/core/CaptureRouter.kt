package app.core

import app.ingest.IngestionDiagnostic
import app.parser.ParsedDepositMessage
import app.parser.RawSmsMessage
import app.parser.ValueHasher
import app.provider.CaptureProvider
import app.sender.DeviceSession

/**
 * Picks the provider whose session aliases match the sender, then parses with it when it
 * recognises the body.
 */
class CaptureRouter(val providers: List<CaptureProvider>) {
    /** The last sender that matched a provider, for diagnosis. */
    @Volatile
    var lastDiagnostic: IngestionDiagnostic? = null

    fun route(raw: RawSmsMessage, session: DeviceSession): ParsedDepositMessage? {
        val normalizedSender = ValueHasher.normalizeKey(raw.sender)
        val provider = providers.firstOrNull { candidate ->
            session.senderAliases[candidate.provider.id].orEmpty().any { ValueHasher.normalizeKey(it) == normalizedSender }
        } ?: return null
        lastDiagnostic = IngestionDiagnostic(
            providerId = provider.provider.id,
            observedSender = raw.sender,
            normalizedSender = normalizedSender,
            providerEnabled = provider.provider.id in session.providerIds,
            configuredAliases = session.senderAliases[provider.provider.id].orEmpty(),
            receivedAtEpochMs = raw.receivedAtEpochMs,
        )
        return if (provider.matches(raw.body)) provider.parse(raw) else null
    }
}
