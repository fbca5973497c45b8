package com.fenlarel.byeolil.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Holds one [LiveCall] and carries out its actions. The call is touched on the main thread only:
 * requests run on IO, and WebRTC and network callbacks hop back to the main thread.
 */
class CallDriver(private val context: Context, private val api: Api) {
    var view by mutableStateOf(LiveView())
        private set
    private val call = LiveCall()
    private val scope = MainScope()
    // Sends are not cut with the screen, so a stop still reaches the server.
    private val out = CoroutineScope(Dispatchers.IO)
    private val networks = context.getSystemService(ConnectivityManager::class.java)
    private var parent = ""
    private var key: LiveIce? = null
    private var keyAt = 0L
    private var keyTtl = 0L
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    // Until the answer to the latest offer is applied, remote candidates wait and so do local ones,
    // which then can't reach the phone before the offer.
    private var ready = false
    private val early = ArrayList<LiveCandidate>()
    private var mine = JSONArray()
    @Volatile private var line: HttpURLConnection? = null
    // The ticker and the poll of the current call.
    private var work = Job()
    private var network: Network? = null
    private val watch = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) {
            scope.launch {
                if (network != null && network != n) carry(call.network(call.generation, now()))
                network = n
            }
        }
    }

    init {
        networks?.registerDefaultNetworkCallback(watch)
    }

    fun press(parent: String) {
        this.parent = parent
        carry(call.press(now()))
    }

    fun stop() = carry(call.stop(now()))

    fun forget() {
        call.forget()
        show()
    }

    fun close() {
        stop()
        networks?.unregisterNetworkCallback(watch)
        scope.cancel()
        factory?.dispose()
    }

    private fun now() = System.currentTimeMillis()

    private fun carry(actions: List<CallAction>) {
        for (a in actions) when (a) {
            is CallAction.Start -> start(a.generation)
            is CallAction.ApplyAnswer -> peer?.setRemoteDescription(Sdp(a.generation, { carry(call.link(a.generation, CallLink.FAILED, now())) }) {
                ready = true
                early.forEach(::add)
                early.clear()
                if (mine.length() > 0) send(mine)
                mine = JSONArray()
            }, SessionDescription(SessionDescription.Type.ANSWER, a.sdp))
            is CallAction.AddCandidate -> if (ready) add(a.candidate) else early += a.candidate
            is CallAction.Restart -> scope.launch {
                try {
                    offer(a.generation, key(), true)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    carry(call.restartFailed(a.generation))
                }
            }
            is CallAction.Close -> {
                a.stop?.let { send(JSONArray().put(JSONObject().put("type", "stop")), it) }
                if (a.generation == call.generation) {
                    peer?.dispose()
                    peer = null
                    line?.disconnect()
                    work.cancel()
                }
            }
        }
        show()
    }

    private fun show() {
        val listened = if (call.active && call.connectedAt > 0) now() - call.connectedAt else call.listened
        view = LiveView(call.phase, call.ended, call.refused, call.connectedAt, listened)
    }

    private fun start(g: Int) {
        work = Job()
        scope.launch(work) {
            while (true) {
                // Timed off the main thread, so ticks keep real time even where the main looper's
                // clock is driven by hand (Robolectric).
                withContext(Dispatchers.IO) { delay(1_000) }
                val p = peer
                if (p == null) carry(call.tick(now())) else p.getStats { report ->
                    val bytes = report.statsMap.values.filter { it.type == "inbound-rtp" }
                        .sumOf { (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L }
                    hop(g) {
                        call.media(g, bytes, now())
                        carry(call.tick(now()))
                    }
                }
            }
        }
        scope.launch {
            try {
                val ice = key()
                val id = api.request("listen", JSONObject().put("parent", parent)).getString("id")
                carry(call.started(g, id))
                if (call.id == id) open(g, id, ice)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val end = when {
                    e is ApiRejected && e.answered -> CallEnd.REFUSED
                    e is IOException -> CallEnd.NO_NETWORK
                    else -> CallEnd.NO_CONNECT
                }
                carry(call.startFailed(g, end, e.message, now()))
            }
        }
    }

    private suspend fun key(): LiveIce {
        key?.takeIf { LiveCall.keyFresh(keyAt, keyTtl, now()) }?.let { return it }
        val answer = api.request("ice")
        val urls = answer.getJSONArray("urls")
        keyAt = now()
        keyTtl = answer.optLong("ttl")
        return LiveIce((0 until urls.length()).map(urls::getString), answer.optString("username"), answer.optString("credential"))
            .also { key = it }
    }

    private fun open(g: Int, id: String, ice: LiveIce) {
        val f = factory ?: peerFactory(context).also { factory = it }
        peer = f.createPeerConnection(rtcConfig(ice), object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) = hop(g) {
                mine.put(candidateMessage(c))
                if (ready) {
                    send(mine)
                    mine = JSONArray()
                }
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) = hop(g) {
                when (s) {
                    PeerConnection.PeerConnectionState.CONNECTED -> CallLink.UP
                    PeerConnection.PeerConnectionState.DISCONNECTED -> CallLink.DOWN
                    PeerConnection.PeerConnectionState.FAILED -> CallLink.FAILED
                    else -> null
                }?.let { carry(call.link(g, it, now())) }
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        }) ?: return carry(call.link(g, CallLink.FAILED, now()))
        peer?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        early.clear()
        mine = JSONArray()
        offer(g, ice, false)
        scope.launch(work) {
            while (call.id == id) try {
                receive(g, api.waitLive(JSONObject().put("id", id).put("send", JSONArray())) { line = it })
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                delay(1_000)
            }
        }
    }

    private fun offer(g: Int, ice: LiveIce, restart: Boolean) {
        val p = peer?.takeIf { g == call.generation } ?: return
        val failed = { carry(if (restart) call.restartFailed(g) else call.link(g, CallLink.FAILED, now())) }
        val constraints = MediaConstraints()
        if (restart) {
            constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            p.setConfiguration(rtcConfig(ice))
        }
        ready = false
        p.createOffer(Sdp(g, failed) { d ->
            p.setLocalDescription(Sdp(g, failed) {
                val relay = JSONObject().put("urls", JSONArray(ice.urls)).put("username", ice.username).put("credential", ice.credential)
                send(JSONArray().put(JSONObject().put("type", "offer").put("sdp", d!!.description).put("ice", relay))) {
                    if (restart) carry(call.restartFailed(g))
                }
            }, d)
        }, constraints)
    }

    private fun add(c: LiveCandidate) {
        peer?.addIceCandidate(IceCandidate(c.sdpMid, c.sdpMLineIndex, c.candidate))
    }

    /**
     * Sends [messages] in a request of their own, so they never wait behind the long poll; [failed]
     * runs on the main thread when the request fails.
     */
    private fun send(messages: JSONArray, id: String? = call.id, failed: () -> Unit = {}) {
        id ?: return
        val g = call.generation
        out.launch {
            runCatching { api.waitLive(JSONObject().put("id", id).put("send", messages)) {} }
                // The answer to a closed call's stop is not the current call's.
                .onSuccess { scope.launch { if (id == call.id) receive(g, it) } }
                .onFailure { scope.launch { failed() } }
        }
    }

    private fun receive(g: Int, answer: JSONObject) {
        val messages = answer.optJSONArray("messages") ?: return
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            carry(when (m.optString("type")) {
                "answer" -> call.answer(g, m.getString("sdp"))
                "candidate" -> call.candidate(g, LiveCandidate(m.getString("candidate"), if (m.isNull("sdpMid")) null else m.getString("sdpMid"), m.optInt("sdpMLineIndex")))
                "status" -> call.status(g, m.optString("status"), m.optString("reason"), now())
                else -> emptyList()
            })
        }
    }

    /** Runs [block] on the main thread while the peer connection of generation [g] is open. */
    private fun hop(g: Int, block: () -> Unit) {
        scope.launch { if (g == call.generation && peer != null) block() }
    }

    private inner class Sdp(val g: Int, val failed: () -> Unit, val ok: (SessionDescription?) -> Unit) : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) = hop(g) { ok(d) }
        override fun onSetSuccess() = hop(g) { ok(null) }
        override fun onCreateFailure(error: String?) = hop(g) { failed() }
        override fun onSetFailure(error: String?) = hop(g) { failed() }
    }
}

/** The WebRTC factory, as the family's call and the parent's phone both build it. */
fun peerFactory(context: Context): PeerConnectionFactory {
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
    return PeerConnectionFactory.builder().createPeerConnectionFactory()
}

/** The relay of [ice] as the connection's one ICE server; none when it has no address. */
fun rtcConfig(ice: LiveIce) = PeerConnection.RTCConfiguration(
    if (ice.urls.isEmpty()) emptyList()
    else listOf(PeerConnection.IceServer.builder(ice.urls).setUsername(ice.username.orEmpty()).setPassword(ice.credential.orEmpty()).createIceServer()),
)

/** A local candidate as the `candidate` message of `live`. */
fun candidateMessage(c: IceCandidate): JSONObject =
    JSONObject().put("type", "candidate").put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
