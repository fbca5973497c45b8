package com.fenlarel.byeolil.mobile

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// 부모님 폰: 위치를 보내고 가족의 듣기에 답한다. LiveDesk 와 peers 는 serial 에서만 만진다.
class PhoneLocationService : Service(), LocationListener {
    var liveCount = 0
    @Volatile var listening: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val serial = Dispatchers.Default.limitedParallelism(1)
    private lateinit var api: Api
    private lateinit var log: PaceLog
    private val rule = PaceRule()
    private val desk = LiveDesk()
    private val peers = HashMap<String, Peer>()
    private val outbox = ArrayList<JSONObject>()
    private var poll: HttpURLConnection? = null
    @Volatile private var waiting: HttpURLConnection? = null
    @Volatile private var shown: String? = null
    private val factory by lazy { peerFactory(this) }
    private val mic by lazy { factory.createAudioTrack("mic", factory.createAudioSource(MediaConstraints())) }

    override fun onCreate() {
        super.onCreate()
        api = Api(this)
        log = PaceLog(File(filesDir, "pace.log"))
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "위치 나누기", NotificationManager.IMPORTANCE_LOW))
        show(false)
        scope.launch { answer() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val located = granted(ACCESS_FINE_LOCATION)
        sharing.value = PhoneSharing(true, if (located) null else "위치 권한이 없어 위치를 나누지 못해요.", granted(RECORD_AUDIO))
        if (located) request()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        synchronized(outbox) { poll?.disconnect() }
        waiting?.disconnect()
        getSystemService(LocationManager::class.java)?.removeUpdates(this)
        sharing.value = PhoneSharing()
        super.onDestroy()
    }

    fun show(listened: Boolean) {
        if (!scope.isActive) return
        val text = if (listened) "가족이 듣는 중 · ${liveCount}명" else "위치를 나누는 중"
        if (text == shown) return
        shown = text
        val n = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.byyou_notification)
            .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        else startForeground(1, n)
    }

    suspend fun tell(api: Api, id: String, reason: String) {
        withContext(NonCancellable) { runCatching { api.request("listen-end", JSONObject().put("id", id).put("reason", reason)) } }
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PERMISSION_GRANTED

    private fun request() = getSystemService(LocationManager::class.java)!!.run {
        removeUpdates(this@PhoneLocationService)
        requestLocationUpdates(LocationManager.GPS_PROVIDER, rule.interval, 0f, this@PhoneLocationService, mainLooper)
    }

    override fun onLocationChanged(location: Location) {
        val fix = Fix(location.time, location.latitude, location.longitude, location.accuracy.toDouble())
        scope.launch {
            runCatching { api.request("location", JSONObject().put("at", fix.at).put("lat", fix.lat).put("lon", fix.lon).put("accuracy", fix.accuracy)) }
        }
        rule.next(fix)?.let {
            log.note("${it.to} ${it.reason} ${it.detail}")
            request()
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("API 28") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    private suspend fun answer() {
        while (true) {
            val result = lineResult(runCatching {
                api.waitForListen(JSONObject().put("mic", sharing.value.mic), 35_000, { waiting = it }, { waiting = null })
            })
            if (!scope.isActive) return
            log.note("line $result")
            when (result) {
                is LineResult.Listen -> {
                    // A new line comes only once the last one's end was told: let that job finish.
                    listening?.join()
                    listening = scope.launch(start = CoroutineStart.LAZY) { listen(result.id) }.also {
                        it.invokeOnCompletion { updateLiveCount(0) }
                        it.start()
                    }
                }
                is LineResult.Live -> withTimeoutOrNull(20_000) { listening?.takeIf { it.isActive }?.join() ?: awaitCancellation() }
                is LineResult.Busy -> delay(result.retryAfter ?: 5_000)
                is LineResult.Refused -> return
                is LineResult.Failed -> delay(3_000)
                LineResult.Empty -> {}
            }
        }
    }

    // 줄의 끝은 걸려 있는 live 요청을 기다리지 않는다.
    private suspend fun listen(line: String) {
        synchronized(outbox) { outbox.clear() }
        val polling = scope.async { receive(line) }
        val end = try {
            var idleSince = now()
            while (true) {
                delay(1_000)
                if (polling.isCompleted) polling.await()
                if (withContext(serial) { tick() } > 0) idleSince = now() else if (now() - idleSince > 60_000) break
            }
            null
        } catch (e: Exception) {
            e
        }
        polling.cancel()
        synchronized(outbox) { poll?.disconnect() }
        // 바깥도 NonCancellable 이어야 취소된 뒤 serial 에서 돌아온다.
        withContext(NonCancellable) {
            withContext(serial) { carry(desk.stopAll(now())) }
            if (end == null) tell(api, line, "stop") else reportListenEnd(api, line, end)
        }
    }

    private suspend fun receive(line: String) {
        while (true) {
            val batch = synchronized(outbox) { poll = null; outbox.toList().also { outbox.clear() } }
            val answer = try {
                api.waitLive(JSONObject().put("line", line).put("send", JSONArray(batch))) { synchronized(outbox) { poll = it } }
            } catch (e: Exception) {
                // 서버의 거절만 줄을 끝낸다. 끊긴 요청(disconnect 는 어떤 예외든 낸다)의 편지는 다시 싣는다.
                if (e is ApiRejected && e.answered) throw e
                yield()
                val fresh = synchronized(outbox) { outbox.isNotEmpty().also { outbox.addAll(0, batch) } }
                if (!fresh) delay(1_000)
                continue
            }
            val messages = answer.optJSONArray("messages") ?: JSONArray()
            withContext(serial) {
                for (i in 0 until messages.length()) message(messages.getJSONObject(i))?.let { carry(desk.receive(it, now(), sharing.value.mic)) }
                updateLiveCount(desk.count)
            }
        }
    }

    private fun message(m: JSONObject): LiveMessage? {
        val id = m.optString("id")
        val ice = m.optJSONObject("ice") ?: JSONObject()
        val urls = ice.optJSONArray("urls") ?: JSONArray()
        return when (m.optString("type")) {
            "offer" -> LiveMessage.Offer(id, m.optString("sdp"), LiveIce(List(urls.length(), urls::getString), ice.optString("username"), ice.optString("credential")))
            "candidate" -> LiveMessage.Candidate(id, LiveCandidate(m.optString("candidate"), m.optString("sdpMid").takeUnless { m.isNull("sdpMid") }, m.optInt("sdpMLineIndex")))
            "stop" -> LiveMessage.Stop(id)
            else -> null
        }
    }

    // 기다리던 요청을 끊어 바로 나가게 한다.
    private fun send(m: JSONObject) = synchronized(outbox) {
        outbox += m
        poll?.disconnect()
    }

    private fun tick(): Int {
        peers.values.forEach { p ->
            p.pc.getStats { report ->
                report.statsMap.values.filter { it.type == "remote-inbound-rtp" }.forEach { s ->
                    val received = (s.members["packetsReceived"] as? Number)?.toLong() ?: 0
                    scope.launch(serial) { desk.heard(p.id, s.id, received, now()) }
                }
            }
        }
        carry(desk.tick(now()))
        updateLiveCount(desk.count)
        // 연결 전에 끊긴 요청은 끊김을 모르니 다시 끊는다.
        synchronized(outbox) { if (outbox.isNotEmpty()) poll?.disconnect() }
        return desk.count
    }

    private fun carry(actions: List<LiveAction>) = actions.forEach { a ->
        when (a) {
            is LiveAction.Answer -> negotiate(a.id, a.sdp, a.ice)
            is LiveAction.Restart -> {
                peers[a.id]?.pc?.setConfiguration(rtcConfig(a.ice))
                negotiate(a.id, a.sdp, a.ice)
            }
            is LiveAction.AddCandidate -> peers[a.id]?.let { p ->
                val c = IceCandidate(a.candidate.sdpMid, a.candidate.sdpMLineIndex, a.candidate.candidate)
                if (p.ready) p.pc.addIceCandidate(c) else p.early += c
            }
            is LiveAction.Close -> {
                peers.remove(a.id)?.pc?.dispose()
                a.tell?.let { send(JSONObject().put("type", "close").put("id", a.id).put("tell", it)) }
            }
        }
    }

    // 후보는 원격 설명이 놓인 뒤에 넣는다.
    private fun negotiate(id: String, sdp: String, ice: LiveIce) {
        val p = peers.getOrPut(id) { Peer(id, ice) }
        p.ready = false
        p.pc.setRemoteDescription(p.sdp {
            scope.launch(serial) {
                p.ready = true
                p.early.forEach { p.pc.addIceCandidate(it) }
                p.early.clear()
            }
            p.pc.createAnswer(p.sdp { answer ->
                p.pc.setLocalDescription(p.sdp { send(JSONObject().put("type", "answer").put("id", id).put("sdp", answer!!.description)) }, answer)
            }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun changed(id: String, failed: Boolean) = scope.launch(serial) {
        carry(if (failed) desk.failed(id, now()) else desk.closedByPeer(id, now()))
        updateLiveCount(desk.count)
    }

    private inner class Peer(val id: String, ice: LiveIce) : PeerConnection.Observer {
        val pc: PeerConnection = factory.createPeerConnection(rtcConfig(ice), this)!!.apply { addTrack(mic, listOf("mic")) }
        var ready = false
        val early = ArrayList<IceCandidate>()

        fun sdp(done: (SessionDescription?) -> Unit) = object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) = done(d)
            override fun onSetSuccess() = done(null)
            override fun onCreateFailure(error: String?) { changed(id, true) }
            override fun onSetFailure(error: String?) { changed(id, true) }
        }

        override fun onIceCandidate(c: IceCandidate) {
            send(candidateMessage(c).put("id", id))
        }

        override fun onConnectionChange(state: PeerConnectionState) {
            when (state) {
                PeerConnectionState.FAILED -> changed(id, true)
                PeerConnectionState.CLOSED -> changed(id, false)
                else -> {}
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    companion object {
        val sharing = MutableStateFlow(PhoneSharing())
        private const val CHANNEL = "phone"

        private fun now() = System.currentTimeMillis()

        fun lineResult(answer: Result<JSONObject>): LineResult = answer.fold({
            when {
                it.has("listen") -> LineResult.Listen(it.getString("listen"))
                it.has("live") -> LineResult.Live(it.getInt("live"))
                else -> LineResult.Empty
            }
        }, {
            when {
                it is ApiRejected && (it.code == 429 || it.code == 503) -> LineResult.Busy(it.retryAfter)
                it is ApiRejected && it.code < 500 -> LineResult.Refused(it.code)
                else -> LineResult.Failed(it.message ?: it.javaClass.simpleName)
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
