/*
 * Records which provider an SMS sender was matched against and when.
 */
package app.ingest

data class IngestionDiagnostic(
    val providerId: String,
    val observedSender: String,
    val normalizedSender: String,
    val providerEnabled: Boolean,
    val configuredAliases: List<String>,
    val receivedAtEpochMs: Long,
)
