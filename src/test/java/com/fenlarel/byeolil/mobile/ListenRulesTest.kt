package com.fenlarel.byeolil.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of LiveCall and NoticeGate that CallDriver and the listen button rest on. */
class ListenRulesTest {
    private val none = emptyList<CallAction>()

    @Test fun aCallStartsOnceAnswersOnceAndRestartsOnlyAfterConnecting() {
        val call = LiveCall()
        assertTrue(LiveCall.keyFresh(0, 600, 539_999))
        assertFalse(LiveCall.keyFresh(0, 600, 540_000))
        // A start that lands after its press was stopped is closed at once by its id.
        call.press(0)
        call.stop(10)
        call.press(20)
        assertEquals(listOf(CallAction.Close(1, "old")), call.started(1, "old"))
        assertEquals(none, call.started(2, "b"))
        assertEquals(listOf(CallAction.ApplyAnswer(2, "a")), call.answer(2, "a"))
        assertEquals(none, call.answer(2, "a2"))
        assertEquals(none, call.link(2, CallLink.DOWN, 1_000))
        assertEquals(none, call.network(2, 1_000))
        call.link(2, CallLink.UP, 2_000)
        // One restart at a time; a failed one is tried again by tick once RETRY has passed.
        assertEquals(listOf(CallAction.Restart(2, "b")), call.link(2, CallLink.DOWN, 3_000))
        assertEquals(none, call.network(2, 3_100))
        call.restartFailed(2)
        assertEquals(none, call.tick(3_500))
        assertEquals(listOf(CallAction.Restart(2, "b")), call.tick(3_000 + LiveCall.RETRY))
        // Silence drops the call, counted up to the last media.
        call.media(2, 100, 5_000)
        assertEquals(listOf(CallAction.Close(2, "b")), call.tick(5_000 + LiveCall.MEDIA_LIMIT))
        assertEquals(CallEnd.DROPPED to 3_000L, call.ended to call.listened)
    }

    @Test fun aCallEndsForTheRightReason() {
        val call = LiveCall()
        call.press(0)
        call.startFailed(1, CallEnd.REFUSED, "거절", 1)
        assertEquals(CallEnd.REFUSED to "거절", call.ended to call.refused)
        // The phone's close sends no stop back.
        call.press(0)
        call.started(2, "b")
        assertEquals(listOf(CallAction.Close(2, null)), call.status(2, "ended", "mic", 1))
        assertEquals(CallEnd.MIC, call.ended)
        // The connect limit: no answer at all, or an answer that never connected.
        call.press(0)
        call.started(3, "c")
        assertEquals(listOf(CallAction.Close(3, "c")), call.tick(LiveCall.CONNECT_LIMIT))
        assertEquals(CallEnd.NO_ANSWER, call.ended)
        call.press(0)
        call.started(4, "d")
        call.answer(4, "a")
        call.tick(LiveCall.CONNECT_LIMIT)
        assertEquals(CallEnd.NO_CONNECT, call.ended)
    }

    @Test fun theNoticeGateHandsTheActionOnOnlyOnceRecorded() {
        val gate = NoticeGate()
        var ran = 0
        gate.guard(true) { ran += 1 }
        gate.guard(false) { ran += 10 }
        assertTrue(gate.open)
        gate.cancel()
        gate.guard(false) { ran += 100 }
        assertTrue(gate.confirm())
        gate.guard(false) { ran += 1_000 }
        assertNull(gate.answered(null, "실패"))
        assertEquals("실패", gate.failure)
        assertTrue(gate.confirm())
        gate.answered(ListenNotice.VERSION, null)!!()
        assertEquals(101 to false, ran to gate.open)
    }
}
