package app.sender

import app.parser.ProviderMetadata
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activated device: its server identity, the providers it captures and their sender aliases.
 * It is kept as JSON in app_metadata.
 */
data class DeviceSession(
    val installationId: String,
    val organizationId: String,
    val deviceToken: String,
    val providerIds: List<String>,
    val senderAliases: Map<String, List<String>>,
    val providerMetadataById: Map<String, ProviderMetadata>,
    val backgroundEnabled: Boolean,
    val autoSend: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("installation_id", installationId)
        .put("organization_id", organizationId)
        .put("device_token", deviceToken)
        .put("provider_ids", JSONArray(providerIds))
        .put("sender_aliases_by_provider", JSONObject(senderAliases.mapValues { JSONArray(it.value) }))
        .put(
            "provider_metadata_by_id",
            JSONObject(
                providerMetadataById.mapValues { (_, metadata) ->
                    JSONObject().put("label", metadata.displayName).put("canonical_sender", metadata.canonicalSender)
                },
            ),
        )
        .put("background_enabled", backgroundEnabled)
        .put("auto_send", autoSend)

    companion object {
        /**
         * Builds the session from the server's answer; the previous session fills what the answer
         * leaves out.
         */
        fun fromServer(
            json: JSONObject,
            installationId: String,
            launchedProviders: List<String>,
            backgroundEnabled: Boolean,
            autoSend: Boolean,
            previous: DeviceSession?,
        ): DeviceSession {
            val providers = SenderAliasParser.resolveProviders(json, launchedProviders)
            val aliases = SenderAliasParser.parseSenderAliases(json, providers, previous?.senderAliases)
            return DeviceSession(
                installationId = installationId,
                organizationId = json.optString("organization_id").ifBlank { previous?.organizationId.orEmpty() },
                deviceToken = json.optString("device_token").ifBlank { previous?.deviceToken.orEmpty() },
                providerIds = providers,
                senderAliases = aliases,
                providerMetadataById = SenderAliasParser.parseProviderMetadata(json, providers, aliases, previous?.providerMetadataById),
                backgroundEnabled = json.optBoolean("background_enabled", backgroundEnabled),
                autoSend = json.optBoolean("auto_send", autoSend),
            )
        }

        /** Reads back what toJson stored. */
        fun fromJson(json: JSONObject): DeviceSession = fromServer(
            json,
            json.getString("installation_id"),
            emptyList(),
            json.getBoolean("background_enabled"),
            json.getBoolean("auto_send"),
            null,
        )
    }
}
