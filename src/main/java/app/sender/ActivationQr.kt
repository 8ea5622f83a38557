package app.sender

/**
 * The checked content of an activation QR code.
 */
data class ActivationQr(
    val activationCode: String,
    val organizationReference: String,
    val expiresAtEpochMs: Long,
    val providerIds: List<String>,
    val backgroundEnabled: Boolean,
    val autoSend: Boolean,
)
