package com.fenlarel.byeolil.mobile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class ListenScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A new family with a second parent, 아빠, selected on screen; returns his phone's code. */
    private fun enter(seen: Boolean): String {
        StubServer.start()
        val token = StubServer.call("create", "", JSONObject().put("name", "엄마")).getString("token")
        val code = StubServer.call("invite", token, JSONObject().put("name", "아빠")).getString("code")
        StubServer.api(rule.activity, token)
        if (seen) rule.activity.getSharedPreferences(ListenNoticeState.PREFS, 0).edit()
            .putString(ListenNoticeState.SEEN, ListenNotice.seenKey(token)).commit()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { shown("아빠") }
        rule.onNodeWithText("아빠").performClick()
        rule.onNodeWithText("소리 듣기").assertIsEnabled()
        return code
    }

    @Test fun theNoticeComesFirstAndARefusalShowsTheServersWord() {
        enter(seen = false)
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText("나중에").performClick()
        rule.onNodeWithText(ListenNotice.TITLE).assertDoesNotExist()
        assertFalse(shown("연결을 준비") || shown("들은 시간"))
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText("알겠어요").performClick()
        rule.waitUntil(5_000) { shown("부모님 폰이 지금 응답할 수 없어요. · 들은 시간 0분 0초") }
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText(ListenNotice.TITLE).assertDoesNotExist()
    }

    @Test fun aCallConnectsIsStoppedAndThePhoneClosesTheNextForItsMic() {
        val code = enter(seen = true)
        // Two waits of the phone: once one is refused (429), the other is surely pending.
        val waits = List(2) { CompletableFuture.supplyAsync { StubServer.call("listen-wait", code, JSONObject().put("mic", true)) } }
        rule.waitUntil(5_000) { waits.any { it.isDone } }
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); waits.all { it.isDone } }
        val line = waits.map { it.get() }.first { it.has("listen") }.getString("listen")
        // The phone's side by hand: every `live` poll of its line feeds one inbox.
        val inbox = LinkedBlockingQueue<JSONObject>()
        fun phone(vararg send: JSONObject) = thread(isDaemon = true) {
            val got = StubServer.call("live", code, JSONObject().put("line", line).put("send", JSONArray(send))).getJSONArray("messages")
            for (i in 0 until got.length()) inbox.put(got.getJSONObject(i))
        }
        fun take(type: String): JSONObject {
            phone()
            var m: JSONObject? = null
            rule.waitUntil(10_000) { rule.waitForIdle(); m = inbox.poll(); m?.getString("type") == type }
            return m!!
        }
        val offer = take("offer")
        val id = offer.getString("id")
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(rule.activity).createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val mine = CompletableFuture<IceCandidate>()
        val answer = CompletableFuture<SessionDescription>()
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(listOf()),
            on<PeerConnection.Observer> { name, args -> if (name == "onIceCandidate") mine.complete(args!![0] as IceCandidate) })
        pc.addTrack(factory.createAudioTrack("mic", factory.createAudioSource(MediaConstraints())), listOf("s"))
        pc.setRemoteDescription(on<SdpObserver> { _, _ -> }, SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")))
        pc.createAnswer(on<SdpObserver> { name, args -> if (name == "onCreateSuccess") answer.complete(args!![0] as SessionDescription) }, MediaConstraints())
        pc.setLocalDescription(on<SdpObserver> { _, _ -> }, answer.get(5, SECONDS))
        val c = mine.get(5, SECONDS)
        phone(JSONObject().put("type", "answer").put("id", id).put("sdp", answer.get().description),
            JSONObject().put("type", "candidate").put("id", id).put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        val theirs = take("candidate")
        pc.addIceCandidate(IceCandidate(theirs.getString("sdpMid"), theirs.getInt("sdpMLineIndex"), theirs.getString("candidate")))
        rule.waitUntil(10_000) { shown("듣고 있어요") && !shown("0분 0초") }
        rule.onNodeWithText("그만 듣기").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("듣기를 멈췄어요") && !shown("0분 0초") }
        rule.onNodeWithText("닫기").performScrollTo().performClick()
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        phone(JSONObject().put("type", "close").put("id", take("offer").getString("id")).put("tell", "mic"))
        rule.waitUntil(5_000) { shown("부모님 폰의 마이크를 쓸 수 없어요") }
    }

    private inline fun <reified T> on(crossinline f: (String, Array<Any?>?) -> Unit): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> f(m.name, a); null } as T
}
