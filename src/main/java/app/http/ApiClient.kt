package app.http

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Talks JSON to the organisation's server. The base URL is one setting in the app's preferences.
 */
class ApiClient(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val baseUrl: String
        get() = preferences.getString(BASE_URL_KEY, null)?.trimEnd('/') ?: DEFAULT_BASE_URL

    /** Never throws for transport failures: they come back as status 0 with NETWORK_ERROR. */
    fun send(method: String, path: String, body: JSONObject?, deviceToken: String?): Response {
        val started = System.nanoTime()
        fun elapsedMs() = (System.nanoTime() - started) / 1_000_000
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            deviceToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            Response(status, text, connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull(), durationMs = elapsedMs())
        } catch (e: IOException) {
            Response(0, "", null, "NETWORK_ERROR", e.javaClass.simpleName, elapsedMs())
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val PREFERENCES = "sms_sync"
        const val BASE_URL_KEY = "api_base_url"
        const val DEFAULT_BASE_URL = "https://pc.app-server.example"
    }
}
