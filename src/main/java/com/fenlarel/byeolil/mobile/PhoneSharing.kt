package com.fenlarel.byeolil.mobile

// 지금 실제로 스마트폰 위치·마이크가 켜져 있는지를 앱 안에 알리는 값.
data class PhoneSharing(
    val active: Boolean = false,
    val message: String? = null,
    val mic: Boolean = false,
)
