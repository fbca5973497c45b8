package com.fenlarel.byeolil.mobile

/** Origens de servidor permitidas para o app. */
object ServerEndpoint {
    /**
     * Matched as an exact string, so a trailing slash fails.
     */
    const val LIVE = "https://www.sample-host.example/app-api"

    /** Endereços de emulador e localhost. */
    fun legacy(value: String) =
        value == "http://127.0.0.1:3039" || value == "http://10.0.2.2:3039"

    /** Vínculos de emulador são teste local, nunca origem de release. */
    fun allowed(value: String) = when (value) {
        // Emulator origins pass only in debug builds, while legacy matches them in any build.
        LIVE -> true
        "http://127.0.0.1:3039", "http://10.0.2.2:3039" -> BuildConfig.DEBUG
        else -> false
    }

    const val MIGRATED = "remote-migrated-v1"
    const val QUEUE_ORIGIN = "queue-origin-v1"
}
