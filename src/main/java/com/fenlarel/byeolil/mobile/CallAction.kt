/*
 * Closed set of call actions; every variant carries a generation number, and Close's stop text may
 * be null.
 */
package com.fenlarel.byeolil.mobile

sealed class CallAction {
    abstract val generation: Int

    data class Restart(override val generation: Int, val id: String) : CallAction()
    data class Start(override val generation: Int) : CallAction()
    data class ApplyAnswer(override val generation: Int, val sdp: String) : CallAction()
    data class AddCandidate(
        override val generation: Int,
        val candidate: LiveCandidate,
    ) : CallAction()

    data class Close(override val generation: Int, val stop: String?) : CallAction()
}
