package com.fenlarel.byeolil.mobile

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class PhoneLocationService : Service() {
    var liveCount = 0
    var listening: Job? = null

    fun show(listened: Boolean) {}

    suspend fun tell(api: Api, id: String, reason: String) {}

    companion object {
        val sharing = MutableStateFlow(PhoneSharing())
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
