package com.fenlarel.byeolil.mobile

/** ICE 서버 주소와 인증 정보. */
data class LiveIce(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
