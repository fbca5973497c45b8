package com.fenlarel.byeolil.mobile

import android.content.Context
import java.io.File
import java.net.Socket
import org.json.JSONObject

/** Starts `node stubs/server.js` on 127.0.0.1:3039 once for the whole test run. */
object StubServer {
    const val URL = "http://127.0.0.1:3039"

    fun start() {
        if (up()) return
        val process = ProcessBuilder("node", "stubs/server.js", "3039")
            .redirectOutput(File("target/stub-server.log")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (up()) return else Thread.sleep(100) }
        error("stubs/server.js did not start")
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

    private fun up() = runCatching { Socket("127.0.0.1", 3039).close() }.isSuccess
}
