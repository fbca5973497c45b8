/*
 * Plain JUnit tests of three pure rules. They check how PhoneLocationService.lineResult maps a
 * server reply or error to a LineResult, how PaceRule turns a run of fixes into STILL and MOVING
 * switches, and how LiveDesk admits, restarts, times out and closes live-listening callers.
 */
package com.fenlarel.byeolil.mobile

import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneRulesTest {
    @Test fun lineResults() {
        fun of(body: String) = PhoneLocationService.lineResult(Result.success(JSONObject(body)))
        fun of(e: Exception) = PhoneLocationService.lineResult(Result.failure(e))
        assertEquals(
            listOf(LineResult.Listen("L"), LineResult.Live(2), LineResult.Empty),
            listOf(of("""{"listen":"L"}"""), of("""{"live":2}"""), of("{}")),
        )
        // A 429 keeps its retry delay, a 503 gives Busy without one, a 401 is Refused, and a
        // timeout or a 500 fails with its message.
        assertEquals(
            listOf(LineResult.Busy(5_000), LineResult.Busy(null), LineResult.Refused(401), LineResult.Failed("Read timed out"), LineResult.Failed("x")),
            listOf(of(ApiRejected(429, true, "", 5_000)), of(ApiRejected(503, false, "")), of(ApiRejected(401, true, "")),
                of(SocketTimeoutException("Read timed out")), of(ApiRejected(500, true, "x"))),
        )
    }

    @Test fun paceRule() {
        val rule = PaceRule()
        // Places a fix at the given minute and that many metres north, with 111,195 m to one
        // degree of latitude, and returns the pace switched to, or null.
        fun at(minute: Double, meters: Int) = rule.next(Fix((minute * 60_000).toLong(), 37.5 + meters / 111_195.0, 127.0, 5.0))?.to
        // 조금씩 걸어도 기준점을 벗어나면 멈춘 것이 아니다.
        assertEquals(listOf(null, null, null, null, null), listOf(at(0.0, 0), at(2.0, 40), at(4.0, 80), at(6.0, 120), at(8.0, 160)))
        assertEquals(listOf(null, Pace.STILL, null), listOf(at(10.9, 190), at(11.0, 170), at(20.0, 200)))
        assertEquals(listOf(Pace.MOVING, null, Pace.STILL), listOf(at(21.0, 260), at(23.0, 230), at(24.0, 270)))
    }

    @Test fun deskRules() {
        val desk = LiveDesk()
        val ice = LiveIce(emptyList(), null, null)
        fun offer(id: String, sdp: String = "a", mic: Boolean = true) = desk.receive(LiveMessage.Offer(id, sdp, ice), 0, mic)
        // 마이크 없이 거절된 사람은 마이크가 생겨도 잠시 들이지 않는다.
        assertEquals(listOf(LiveAction.Close("x", "mic")), offer("x", mic = false))
        assertEquals(emptyList<LiveAction>(), offer("x"))
        // Resending the same offer yields nothing, while new SDP from the same id gives one
        // Restart.
        assertEquals(LiveAction.Restart("a", "b", ice), offer("a").let { offer("a") + offer("a", "b") }.single())
        listOf("b", "c", "d").forEach { offer(it) }
        // With a, b, c and d admitted, the desk holds no more, so e is closed with reason lost.
        assertEquals(listOf(LiveAction.Close("e", "lost")), offer("e"))
        // 더 올라온 수신만 들음으로 친다.
        desk.heard("a", "p", 100, 15_000)
        desk.heard("b", "p", 100, 1_000)
        desk.heard("b", "p", 150, 15_000)
        // a's single report is no rise, so like c and d it counts as unheard; b rose to 150 at
        // 15,000 and stays.
        assertEquals(listOf("a", "c", "d"), desk.tick(20_001).map { it.id })
        // Only b is still open, so stopAll closes it alone, with reason parent.
        assertEquals(listOf(LiveAction.Close("b", "parent")), desk.stopAll(20_002))
    }
}
