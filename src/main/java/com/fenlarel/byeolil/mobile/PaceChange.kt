package com.fenlarel.byeolil.mobile

// 새로 정한 걸음 모드와 그 이유.
data class PaceChange(val to: Pace, val reason: String, val detail: String)
