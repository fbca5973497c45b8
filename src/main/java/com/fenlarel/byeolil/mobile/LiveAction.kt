package com.fenlarel.byeolil.mobile

/**
 * Every action carries the id of the call it applies to.
 */
sealed class LiveAction {
  abstract val id: String
  data class Answer(override val id: String, val sdp: String, val ice: LiveIce) : LiveAction()
  data class AddCandidate(override val id: String, val candidate: LiveCandidate) : LiveAction()
  data class Restart(override val id: String, val sdp: String, val ice: LiveIce) : LiveAction()
  data class Close(override val id: String, val tell: String?) : LiveAction()
}
