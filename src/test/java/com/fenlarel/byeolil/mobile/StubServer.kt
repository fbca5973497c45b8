package com.fenlarel.byeolil.mobile

import android.content.Context
import java.io.File
import java.net.Socket
import org.json.JSONObject

/**
 * Starts `node stubs/server.js` once per test JVM on 127.0.0.1, on a free port unless the system
 * property stub.port names one; the address is kept in a system property, which every Robolectric
 * sandbox (each with its own copy of this object) shares.
 */
object StubServer {
    val URL: String get() = start().let { System.getProperty("stub.url") }

    fun start() {
        if (System.getProperty("stub.url") != null) return
        val port = System.getProperty("stub.port")?.toInt() ?: java.net.ServerSocket(0).use { it.localPort }
        if (!up(port)) {
            val process = ProcessBuilder("node", "stubs/server.js", "$port")
                .redirectOutput(File("target/stub-server.log")).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            var tries = 0
            while (!up(port)) check(++tries < 100) { "stubs/server.js did not start" }.also { Thread.sleep(100) }
        }
        System.setProperty("stub.url", "http://127.0.0.1:$port")
    }

    /** An [Api] of this app pointed at the stand-in server, holding [token]. */
    fun api(context: Context, token: String = "") = Api(context).apply { endpoint = URL; this.token = token }

    /** A plain request of the contract, outside the app. */
    fun call(path: String, token: String, body: JSONObject? = null): JSONObject {
        val connection = java.net.URL("$URL/api/mobile/$path").openConnection() as java.net.HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    private fun up(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
