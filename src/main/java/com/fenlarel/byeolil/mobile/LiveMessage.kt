/*
 * Per-listener signalling messages that LiveDesk.receive turns into answer, restart, candidate or
 * close actions, or none.
 */
package com.fenlarel.byeolil.mobile

/**
 * 청취자 쪽에서 받는 시그널링 메시지.
 */
sealed class LiveMessage {
    /**
     * Listener key; recently ended ids are ignored.
     */
    abstract val id: String

    data class Offer(override val id: String, val sdp: String, val ice: LiveIce) : LiveMessage()

    data class Candidate(override val id: String, val candidate: LiveCandidate) : LiveMessage()

    data class Stop(override val id: String) : LiveMessage()
}
