/*
 * Carries one ICE candidate; LiveDesk drops repeats by the candidate text alone.
 */
package com.fenlarel.byeolil.mobile

data class LiveCandidate(
    val candidate: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
)
