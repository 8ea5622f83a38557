// Stand-in for the organisation's server: device activation, session lookup and SMS deposits over local HTTP.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class OrgServer : AutoCloseable {
    private class Code(val providers: List<String>, val aliases: Map<String, List<String>>, val expiresAtEpochMs: Long) {
        val used = AtomicBoolean(false)
    }

    private class Device(val installationId: String, val providers: List<String>, val aliases: Map<String, List<String>>)

    private class Failure(val status: Int, val code: String) : Exception(code)

    private val codes = ConcurrentHashMap<String, Code>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val disabled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val stored = ConcurrentHashMap<String, JSONObject>()
    private val executor = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
    @Volatile var unavailable: Boolean = false
    val deposits: Map<String, JSONObject> = Collections.unmodifiableMap(stored)

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun issueActivationCode(
        providerIds: List<String>,
        aliasesByProvider: Map<String, List<String>>,
        expiresAtEpochMs: Long = System.currentTimeMillis() + 3_600_000,
        backgroundEnabled: Boolean = true,
        autoSend: Boolean = true,
    ): String {
        val expiresAtSecond = Math.floorDiv(expiresAtEpochMs, 1000L) * 1000L
        val code = UUID.randomUUID().toString().take(8).uppercase()
        codes[code] = Code(providerIds.toList(), aliasesByProvider.toMap(), expiresAtSecond)
        return JSONObject()
            .put("version", 2)
            .put("api_base_url", "https://pc.app-server.example")
            .put("activation_code", code)
            .put("organization_reference", ORG_REFERENCE)
            .put("expires_at", Instant.ofEpochMilli(expiresAtSecond).toString())
            .put("provider_ids", JSONArray(providerIds))
            .put("background_enabled", backgroundEnabled)
            .put("auto_send", autoSend)
            .toString()
    }

    fun disableProvider(providerId: String) {
        disabled += providerId
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (unavailable) {
            exchange.responseHeaders.add("Retry-After", "120")
            return respond(exchange, 503, error("SERVICE_UNAVAILABLE"))
        }
        try {
            val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
            val (status, body) = when (route) {
                "POST /api/device/activate" -> activate(parse(text))
                "GET /api/device/me" -> 200 to session(authorize(exchange).second)
                "POST /api/sms/deposits" -> deposit(authorize(exchange).first, parse(text))
                else -> throw Failure(404, "NOT_FOUND")
            }
            respond(exchange, status, body)
        } catch (failure: Failure) {
            respond(exchange, failure.status, error(failure.code))
        }
    }

    private fun activate(body: JSONObject): Pair<Int, JSONObject> {
        val code = codes[body.optString("activation_code")]
        if (code == null || body.optString("organization_reference") != ORG_REFERENCE) {
            throw Failure(422, "ACTIVATION_CODE_INVALID")
        }
        val installationId = body.optString("installation_id")
        if (installationId.isBlank()) throw Failure(422, "VALIDATION_FAILED")
        if (System.currentTimeMillis() >= code.expiresAtEpochMs) throw Failure(422, "ACTIVATION_CODE_EXPIRED")
        if (!code.used.compareAndSet(false, true)) throw Failure(422, "ACTIVATION_CODE_USED")
        val token = UUID.randomUUID().toString()
        devices[token] = Device(installationId, code.providers, code.aliases)
        return 200 to session(token)
    }

    private fun deposit(device: Device, body: JSONObject): Pair<Int, JSONObject> {
        val provider = body.optJSONObject("provider")
        val source = body.optJSONObject("source")
        val hash = source?.opt("source_event_hash")
        val sender = source?.opt("sender")
        val transaction = body.optJSONObject("transaction")
        val valid = body.opt("message_id") is String &&
            provider?.opt("id") is String &&
            hash is String && hash.isNotBlank() &&
            sender is String && sender.isNotBlank() &&
            body.optJSONObject("sms")?.opt("original_text") is String &&
            transaction != null &&
            (transaction.isNull("amount") || isPositiveDecimal(transaction.get("amount")))
        if (!valid) throw Failure(422, "VALIDATION_FAILED")
        if (provider!!.getString("id") !in enabledProviders(device)) throw Failure(422, "PROVIDER_NOT_ENABLED")
        val first = stored.putIfAbsent(hash as String, body) == null
        return if (first) 201 to JSONObject().put("status", "stored") else 200 to JSONObject().put("status", "duplicate")
    }

    private fun isPositiveDecimal(value: Any): Boolean = when (value) {
        is String -> DECIMAL.matches(value) && BigDecimal(value).signum() > 0
        is Number -> (value.toString().toBigDecimalOrNull()?.signum() ?: 0) > 0
        else -> false
    }

    private fun authorize(exchange: HttpExchange): Pair<Device, String> {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ").trim()
        val device = devices[token]
        if (!header.startsWith("Bearer ") || device == null) throw Failure(401, "UNAUTHORIZED")
        return device to token
    }

    private fun enabledProviders(device: Device): List<String> = device.providers.filter { it !in disabled }

    private fun session(token: String): JSONObject {
        val device = devices.getValue(token)
        val providers = enabledProviders(device)
        val aliases = JSONObject()
        val metadata = JSONObject()
        for (id in providers) {
            val names = device.aliases[id].orEmpty()
            aliases.put(id, JSONArray(names))
            val canonical = names.firstOrNull() ?: id
            metadata.put(id, JSONObject().put("label", canonical).put("canonical_sender", canonical))
        }
        return JSONObject()
            .put("device_token", token)
            .put("organization_id", ORG_ID)
            .put("provider_ids", JSONArray(providers))
            .put("sender_aliases_by_provider", aliases)
            .put("provider_metadata_by_id", metadata)
    }

    private fun parse(text: String): JSONObject =
        try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw Failure(400, "BAD_REQUEST")
        }

    private fun error(code: String) = JSONObject().put("error", JSONObject().put("code", code))

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val ORG_REFERENCE = "ORG-1"
        const val ORG_ID = "org-1"
        val DECIMAL = Regex("""\d+(\.\d+)?""")
    }
}
