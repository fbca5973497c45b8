package com.fenlarel.byeolil.mobile

/** 연결 상태. */
enum class CallLink { UP, DOWN, FAILED }
