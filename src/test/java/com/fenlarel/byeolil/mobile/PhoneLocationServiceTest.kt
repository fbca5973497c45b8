/*
 * Runs PhoneLocationService under Robolectric against the local server that StubServer starts. The
 * tests check that the service uploads GPS fixes, that it changes its location-request interval as
 * the phone stops or moves, and that it answers live-listening calls: it refuses them without the
 * microphone permission and tells the caller when the service ends. Before each test, pair()
 * creates a family and invites a second parent, whose invite code becomes the app's Api token. It
 * keeps the family token and that parent's id, which the tests use to read uploaded locations and
 * to place calls. Results that arrive in the background are polled with until().
 */
package com.fenlarel.byeolil.mobile

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class PhoneLocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var family: String
    private lateinit var parent: String

    @Before fun pair() {
        StubServer.start()
        family = StubServer.call("create", "", JSONObject().put("name", "아빠")).getString("token")
        StubServer.api(app, StubServer.call("invite", family, JSONObject().put("name", "엄마")).getString("code"))
        parent = StubServer.call("day", family).getJSONArray("parents").getJSONObject(1).getString("id")
    }

    /**
     * Calls what every 100 ms until it gives a non-null value and returns that value; after 15 s
     * it fails the test with "timed out".
     */
    private fun <T : Any> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) what()?.let { return it } ?: Thread.sleep(100)
        error("timed out")
    }

    @Test fun sharesFixesAndSwitchesPace() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(PhoneLocationService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(minute: Int, lat: Double) {
            manager.simulateLocation(Location(GPS_PROVIDER).apply {
                time = 1_714_532_400_000L + minute * 60_000L // 2024-05-01 12:00 서울
                // Elapsed realtime moves in step with wall time, minute × 60,000,000,000 ns, so
                // fix 2 lies two minutes after fix 0 on both clocks.
                elapsedRealtimeNanos = minute * 60_000_000_000L
                latitude = lat; longitude = 127.0; accuracy = 5f
            })
            // Runs the main looper's pending work so the service handles this fix before the next
            // step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() fails the test unless the service holds exactly one GPS request.
        val interval = { manager.getLocationRequests(GPS_PROVIDER).single().intervalMillis }
        // Three fixes within 0.0002° of latitude, about 22 m, over four minutes must slow the
        // service to the still interval.
        fix(0, 37.5); fix(2, 37.5002); fix(4, 37.5001)
        assertEquals(PaceRule.STILL_EVERY, interval())
        // A jump of 0.01° of latitude, about 1.1 km, must switch it back to the moving interval.
        fix(10, 37.51)
        assertEquals(PaceRule.MOVING_EVERY, interval())
        val log = File(app.filesDir, "pace.log").readText()
        // The whole log text serves as the failure message, so a failed check shows every recorded
        // switch.
        assertTrue(log, "STILL stayed" in log && "MOVING moved" in log)
        // Uploads happen in the background, so the test waits until the server lists all four
        // fixes for the parent on the fixes' day.
        until { StubServer.call("day?date=2024-05-01&parent=$parent", family).getJSONArray("locations").takeIf { it.length() == 4 } }
        controller.destroy()
    }

    @Test fun answersCallsAndTellsTheEnd() {
        val controller = Robolectric.buildService(PhoneLocationService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // Polls the server's listen endpoint until it returns a call id for the parent.
        fun call() = until { StubServer.call("listen", family, JSONObject().put("parent", parent)).optString("id").ifEmpty { null } }
        // Posts any given messages to the call and returns the server's reply as text, which the
        // test searches for answers and close reasons.
        fun live(id: String, vararg send: JSONObject) = StubServer.call("live", family, JSONObject().put("id", id).put("send", JSONArray(send))).toString()
        fun offer(sdp: String) = JSONObject().put("type", "offer").put("sdp", sdp)
            .put("ice", JSONObject().put("urls", JSONArray()).put("username", "u").put("credential", "c"))
        val first = call()
        until { service.listening?.takeIf { it.isActive } }
        live(first, offer("v=0"))
        // Without RECORD_AUDIO the service closes the call with reason mic.
        until { live(first).takeIf { "\"reason\":\"mic\"" in it } }

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        controller.startCommand(0, 2)
        // A fresh call id is used because a caller refused for lack of a microphone is kept out
        // for a while, as the desk rules test shows for the same id.
        val second = call()
        // The SDP must come from a PeerConnection living in this JVM, since setRemoteDescription
        // in the stubs accepts only an ice-ufrag it knows.
        live(second, offer(familyOffer()))
        until { live(second).takeIf { "answer" in it } }
        val text = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        // The notification text counts the connected listeners, 1명 meaning one.
        assertTrue(text, "1명" in text!!)
        controller.destroy()
        // Destroying the service must end the call with reason parent.
        until { live(second).takeIf { "\"reason\":\"parent\"" in it } }
    }

    // 가족 쪽 연결의 제안(WebRTC 대역).
    private fun familyOffer(): String {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        // The observer is a proxy whose every method returns null, since the test ignores the
        // connection's events.
        val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, _, _ -> null }
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(PeerConnection.RTCConfiguration(listOf()), observer as PeerConnection.Observer)
        // The offer arrives on the signaling thread, so it is handed over through a queue; poll
        // waits up to 5 s, and !! fails the test if no offer came.
        val offer = LinkedBlockingQueue<SessionDescription>()
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) = offer.put(d)
            override fun onSetSuccess() {}
            override fun onCreateFailure(e: String?) {}
            override fun onSetFailure(e: String?) {}
        }, MediaConstraints())
        return offer.poll(5, SECONDS)!!.description
    }
}
