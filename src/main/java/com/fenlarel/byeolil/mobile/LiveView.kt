package com.fenlarel.byeolil.mobile

/** 화면이 말해야 하는 것. */
data class LiveView(
    val phase: CallPhase = CallPhase.IDLE,
    val ended: CallEnd? = null,
    val refused: String? = null,
    val connectedAt: Long = 0L,
    val listened: Long = 0L,
    val old: Boolean = false,
)
