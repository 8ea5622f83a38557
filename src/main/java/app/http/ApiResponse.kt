/*
 * Holds one HTTP call's result and derives one error code: a transport error code first, then a
 * non-blank error.code from the JSON body, then a status-based fallback.
 */
package app.http

import org.json.JSONObject

data class Response(
    val statusCode: Int,
    val body: String,
    val retryAfterSeconds: Long? = null,
    val transportErrorCode: String? = null,
    val transportErrorType: String? = null,
    val durationMs: Long
) {
    val errorCode: String
        get() {
            if (transportErrorCode != null) return transportErrorCode
            val json = runCatching { JSONObject(body) }.getOrNull()
            val error = json?.optJSONObject("error")
            // A blank or missing body code falls through, so status 0 gives NETWORK_ERROR and
            // status 503 gives HTTP_503.
            return error?.optString("code")?.takeIf { it.isNotBlank() }
                ?: if (statusCode == 0) "NETWORK_ERROR" else "HTTP_$statusCode"
        }
}
