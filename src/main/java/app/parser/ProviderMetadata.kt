/*
 * Names a provider by id, display name and canonical sender string.
 */
package app.parser

data class ProviderMetadata(
    val id: String,
    val displayName: String,
    val canonicalSender: String,
)
