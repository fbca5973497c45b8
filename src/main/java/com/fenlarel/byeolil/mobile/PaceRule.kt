package com.fenlarel.byeolil.mobile

import android.location.Location

// 잇단 위치로 걸음 모드를 정한다. 기준점 50 m 안에 3분 머물면 STILL, 벗어나면 MOVING.
// 시간은 Fix.at 으로만 잰다.
class PaceRule {
    var pace = Pace.MOVING
        private set
    private var anchor: Fix? = null

    val interval get() = if (pace == Pace.STILL) STILL_EVERY else MOVING_EVERY

    fun next(fix: Fix): PaceChange? {
        val from = anchor ?: fix.also { anchor = it }
        val meters = FloatArray(1).also { Location.distanceBetween(from.lat, from.lon, fix.lat, fix.lon, it) }[0]
        if (meters > RADIUS) {
            anchor = fix
            if (pace == Pace.STILL) return change(Pace.MOVING, "moved", "${meters.toInt()} m")
        } else if (pace == Pace.MOVING && fix.at - from.at >= STAY) {
            return change(Pace.STILL, "stayed", "${(fix.at - from.at) / 1000} s within ${RADIUS.toInt()} m")
        }
        return null
    }

    private fun change(to: Pace, reason: String, detail: String) = PaceChange(to, reason, detail).also { pace = to }

    companion object {
        const val RADIUS = 50f
        const val STAY = 3 * 60_000L
        const val MOVING_EVERY = 10_000L
        const val STILL_EVERY = 120_000L
    }
}
