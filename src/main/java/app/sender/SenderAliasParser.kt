/*
 * Turns a server JSON payload into normalized provider ids, per-provider sender alias lists and
 * per-provider metadata, failing through require with IllegalArgumentException when the payload is
 * inconsistent. resolveProviders yields the provider list, parseSenderAliases keys its result by
 * that list, and parseProviderMetadata reads the first alias of each list as a canonical-sender
 * fallback. All provider ids pass through normalizeProviderId, so differently cased or punctuated
 * ids from JSON keys, launched sessions and fallbacks can compare equal. validateServerUrl stands
 * apart and only checks the shape of a URL.
 */
package app.sender

import app.parser.ProviderMetadata
import app.parser.ProviderRegistry
import java.net.URI
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

object SenderAliasParser {

    /**
     * A valid id starts with a letter or digit and is 2 to 40 characters long, so a one-character
     * id such as "a" is rejected.
     */
    private val providerIdRegex = Regex("^[a-z0-9][a-z0-9_-]{1,39}$")

    fun resolveProviders(json: JSONObject, launchedProviders: List<String>): List<String> {
        val allowedProviders = json.optJSONArray("provider_ids")?.readStringList().orEmpty()
        val aliasProviders = json.optJSONObject("sender_aliases_by_provider")
            ?.keys()
            ?.asSequence()
            ?.map { normalizeProviderId(it) }
            ?.filter(String::isNotEmpty)
            ?.toSet()
            .orEmpty()
        // Launched providers keep their order, and alias-map providers absent from the launched
        // list are appended. For example, launched ["A","b"] with alias keys {"a","c"} gives
        // ["A","a","c"], which validateProviders collapses to ["a","c"].
        val sessionProviders = launchedProviders.filter { normalizeProviderId(it) in aliasProviders }
        val missingProviders = aliasProviders.filterNot { it in launchedProviders }
        val sessionAllowed = sessionProviders + missingProviders
        // Explicit provider ids win, then the providers named by the alias map, then the launched ones.
        val providers = when {
            allowedProviders.isNotEmpty() -> allowedProviders
            sessionAllowed.isNotEmpty() -> sessionAllowed
            else -> launchedProviders
        }
        return validateProviders(
            providerIds = providers,
            emptyMessage = "جلسة الجهاز لا تحتوي على مزود.",
            invalidMessage = "جلسة الجهاز تحتوي على معرف مزود غير صالح."
        )
    }

    fun parseSenderAliases(
        json: JSONObject,
        providers: List<String>,
        fallback: Map<String, List<String>>?,
    ): LinkedHashMap<String, List<String>> {
        // Per-provider aliases take precedence, then a flat list usable only with exactly one
        // provider, then the caller's fallback. getJSONObject and getJSONArray throw JSONException
        // if the key holds the wrong type.
        val raw = when {
            json.has("sender_aliases_by_provider") -> {
                val byProvider = json.getJSONObject("sender_aliases_by_provider")
                providers.associateWithTo(LinkedHashMap()) { providerId ->
                    byProvider.optJSONArray(providerId)?.readStringList().orEmpty()
                }
            }
            json.has("sender_aliases") -> {
                require(providers.size == 1) {
                    "عند تفعيل أكثر من مزود يجب أن يرسل الخادم sender_aliases_by_provider."
                }
                mapOf(providers.single() to json.getJSONArray("sender_aliases").readStringList())
            }
            fallback != null -> fallback
            else -> emptyMap()
        }
        // Aliases are compared case-insensitively and only by their letters and digits.
        val cleaned = raw.mapValuesTo(LinkedHashMap()) { (_, aliases) ->
            aliases.map { it.trim() }
                .filter { it.isNotEmpty() && it.length <= 40 }
                .distinctBy { alias -> alias.lowercase(java.util.Locale.ROOT).filter { it.isLetterOrDigit() } }
        }
        // Every requested provider needs at least one alias after cleaning, so a provider missing
        // from the JSON object fails here rather than producing an empty list.
        providers.forEach { provider ->
            require(cleaned[provider].orEmpty().isNotEmpty()) {
                "الخادم لم يحدد أسماء المرسلين المعتمدين للمزود $provider."
            }
        }
        val assignedAliases = linkedMapOf<String, String>()
        providers.forEach { provider ->
            cleaned[provider].orEmpty().forEach { alias ->
                val aliasKey = alias.lowercase(java.util.Locale.ROOT).filter { it.isLetterOrDigit() }
                // putIfAbsent returns the provider that first claimed the key. Within one provider
                // the keys are already unique, so a non-null result here means a second provider
                // uses the same alias.
                val previousProvider = assignedAliases.putIfAbsent(aliasKey, provider)
                require(previousProvider == null || previousProvider == provider) {
                    "اسم المرسل نفسه لا يجوز ربطه بأكثر من مزود."
                }
            }
        }
        // The map is rebuilt in provider order, so fallback entries for providers not in the list
        // are dropped.
        return providers.associateWithTo(LinkedHashMap()) { provider -> cleaned[provider].orEmpty() }
    }

    fun parseProviderMetadata(
        json: JSONObject,
        providers: List<String>,
        senderAliases: LinkedHashMap<String, List<String>>,
        fallback: Map<String, ProviderMetadata>?,
    ): LinkedHashMap<String, ProviderMetadata> {
        val byId = json.optJSONObject("provider_metadata_by_id")
        return providers.associateWithTo(LinkedHashMap()) { providerId ->
            val item = byId?.optJSONObject(providerId)
            val registry = ProviderRegistry.findProvider(providerId)
            val previous = fallback?.get(providerId)
            // Blank labels fall through to the fallback, then the registry, then the raw id, and
            // the chosen name is cut to 80 characters.
            val displayName = item?.optString("label")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: previous?.displayName?.takeIf { it.isNotEmpty() }
                ?: registry?.displayName?.takeIf { it.isNotEmpty() }
                ?: providerId
            // Here the first cleaned alias from parseSenderAliases ranks above both fallback and
            // registry values.
            val canonical = item?.optString("canonical_sender")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: senderAliases[providerId].orEmpty().firstOrNull()?.takeIf { it.isNotEmpty() }
                ?: previous?.canonicalSender?.takeIf { it.isNotEmpty() }
                ?: registry?.canonicalSender?.takeIf { it.isNotEmpty() }
            // The length check also covers the canonical_sender, fallback and registry values,
            // which are not limited to 40 characters elsewhere.
            require(canonical != null && canonical.length in 1..40) {
                "الخادم لم يحدد اسم المرسل الأساسي للمزود $providerId."
            }
            ProviderMetadata(
                id = providerId,
                displayName = displayName.take(80),
                canonicalSender = canonical
            )
        }
    }

    fun normalizeProviderId(value: String): String {
        // Runs of disallowed characters become one dash, and edge dashes are then trimmed, so " My
        // Bank! " becomes "my-bank". The cut to 40 happens after trimming, so it can leave a
        // trailing dash.
        val normalized = value.trim().lowercase(java.util.Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')
            .take(40)
        return normalized
    }

    fun validateProviders(
        providerIds: List<String>,
        emptyMessage: String,
        invalidMessage: String,
    ): List<String> {
        // distinct keeps the first occurrence, so the order of the input list survives
        // deduplication.
        val normalized = providerIds
            .map(::normalizeProviderId)
            .filter { it.isNotEmpty() }
            .distinct()
        require(normalized.isNotEmpty()) { emptyMessage }
        require(normalized.all { it.matches(providerIdRegex) }) { invalidMessage }
        return normalized
    }

    /**
     * Returns a list: order and duplicates are kept, and only blank entries are removed.
     */
    fun readStringSet(array: JSONArray): List<String> = array.readStringList()

    private fun JSONArray.readStringList(): List<String> = buildList {
        for (index in 0 until length()) {
            // Entries that are blank are skipped rather than kept as empty aliases or ids.
            optString(index)?.takeIf(String::isNotBlank)?.let(::add)
        }
    }

    fun validateServerUrl(serverUrl: String) {
        // A malformed string makes URI throw URISyntaxException, and a missing scheme or host
        // compares unequal, so both are rejected.
        val parsed = URI(serverUrl.trim())
        require(parsed.scheme.equals("https", ignoreCase = true)) {
            "عنوان الخادم يجب أن يستخدم HTTPS."
        }
        require(parsed.host.equals("pc.app-server.example", ignoreCase = true)) {
            "عنوان الخادم غير موثوق."
        }
        // -1 means the URL has no explicit port.
        require(parsed.port == -1 || parsed.port == 443) {
            "منفذ الخادم غير موثوق."
        }
        require(parsed.userInfo == null && parsed.query == null && parsed.fragment == null) {
            "عنوان الخادم غير صالح."
        }
        // Only an empty path or a single slash passes.
        require(parsed.path.isNullOrEmpty() || parsed.path == "/") {
            "عنوان الخادم يجب ألا يحتوي على مسار."
        }
    }
}
