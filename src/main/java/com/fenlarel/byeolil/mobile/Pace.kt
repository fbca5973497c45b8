package com.fenlarel.byeolil.mobile

// 지금 걸음 모드.
enum class Pace { MOVING, STILL }
