/*
 * Immutable record pairing a text key and value with an update time.
 */
package app.messagequeue

public data class MetadataEntity(
    public val key: String,
    public val value: String,
    public val updatedAtEpochMs: Long,
)
