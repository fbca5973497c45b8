package com.fenlarel.byeolil.mobile

// 수신 인원을 서비스 필드에 적고 알림 표시를 갱신한다.
// 수신이 살아 있으면 0명이어도 노출을 유지한다.
internal fun PhoneLocationService.updateLiveCount(count: Int) {
    liveCount = count
    // Stays shown with zero listeners while listening is active.
    show(listening?.isActive == true || count > 0)
}
