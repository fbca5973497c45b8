/*
 * Keeps the session token and server endpoint in private SharedPreferences and sends JSON requests
 * to the server's mobile API on the IO dispatcher. On construction it moves a stored endpoint
 * once, saving the old origin as the queue origin and setting a flag so the move never repeats.
 * request, waitForListen and waitLive all go through call and differ only in path, read timeout
 * and callbacks. A non-2xx status becomes an ApiRejected carrying the status, whether the body had
 * an error field, a message and any Retry-After delay.
 */
package com.fenlarel.byeolil.mobile

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Api(context: Context) {
    /**
     * Token, endpoint, migration flag and queue origin share this file, and every property reads
     * it live, so setter changes apply to the next call.
     */
    private val preferences = context.getSharedPreferences("family-session", Context.MODE_PRIVATE)

    init {
        // One-time move from a legacy endpoint to the remote one; the old origin is kept for the queue.
        val previous = preferences.getString("endpoint", "http://127.0.0.1:3039").orEmpty()
        // Migration runs only while the flag is unset and ServerEndpoint.legacy accepts the stored
        // value, which on a fresh install is the getString default above.
        if (!preferences.getBoolean(ServerEndpoint.MIGRATED, false) && ServerEndpoint.legacy(previous)) {
            // commit writes synchronously, so the moved values are stored before the constructor
            // returns.
            preferences.edit()
                .putString(ServerEndpoint.QUEUE_ORIGIN, previous)
                .putString("endpoint", "https://service.example/app-api")
                .putBoolean(ServerEndpoint.MIGRATED, true)
                .commit()
        }
    }

    /**
     * With the remote default endpoint, queue traffic goes to the saved pre-migration origin if
     * one exists; any other endpoint is used as is.
     */
    val queueEndpoint: String get() =
        if (endpoint == "https://service.example/app-api")
            preferences.getString(ServerEndpoint.QUEUE_ORIGIN, endpoint) ?: endpoint
        else endpoint

    var token: String
        get() = preferences.getString("token", "") ?: ""
        set(value) = preferences.edit().putString("token", value).apply()

    var endpoint: String
        get() = preferences.getString("endpoint", "https://service.example/app-api").orEmpty()
        set(value) = preferences.edit().putString("endpoint", value).apply()

    /**
     * Plain call with a 6 s read timeout and no-op callbacks; a null body sends a GET.
     */
    suspend fun request(path: String, body: JSONObject? = null): JSONObject =
        call(path, body, 6_000, {}, {})

    /**
     * opened receives the connection before it is configured; answered runs once the status
     * arrives, before the body is read.
     */
    suspend fun waitForListen(
        body: JSONObject?,
        readTimeout: Int,
        opened: (HttpURLConnection) -> Unit,
        answered: () -> Unit,
    ): JSONObject = call("listen-wait", body, readTimeout, opened, answered)

    suspend fun waitLive(body: JSONObject?, opened: (HttpURLConnection) -> Unit): JSONObject =
        call("live", body, 35_000, opened, {})

    private suspend fun call(
        path: String,
        body: JSONObject?,
        readTimeout: Int,
        opened: (HttpURLConnection) -> Unit,
        answered: () -> Unit,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Built from endpoint, not queueEndpoint: endpoint E and path "live" give
        // E/api/mobile/live.
        val connection = URL("$endpoint/api/mobile/$path").openConnection() as HttpURLConnection
        try {
            // Timeouts and headers are set after opened, so values it sets for them are
            // overwritten.
            opened(connection)
            connection.connectTimeout = 6_000
            connection.readTimeout = readTimeout
            // Redirects are not followed, so a 3xx status ends in the rejection branch.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // Writing the body makes this a POST; Kotlin's toByteArray encodes as UTF-8.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Timeouts and connection failures throw IOExceptions here or earlier, not
            // ApiRejected.
            val status = connection.responseCode
            answered()
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing stream gives an empty object; a non-JSON body throws JSONException before
            // the status check.
            val data = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
            // Example: "30" becomes 30000; "-5" or a date string becomes null.
            if (status !in 200..299) {
                // Retry-After is given in seconds; only non-negative values are kept, as milliseconds.
                val retryAfter = connection.getHeaderField("Retry-After")
                    ?.trim()
                    ?.toLongOrNull()
                    ?.takeIf { it >= 0 }
                    ?.let { it * 1000 }
                // answered is true only when the body has an "error" key; otherwise a fixed
                // fallback message is used.
                throw ApiRejected(status, data.has("error"), data.optString("error", "연결을 확인해 주세요."), retryAfter)
            }
            data
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect()
        }
    }
}
