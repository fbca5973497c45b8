package com.fenlarel.byeolil.mobile

import java.util.concurrent.CancellationException

// 수신이 끝난 이유를 알린다. 취소면 "stop", 그 밖에는 "unavailable".
internal suspend fun PhoneLocationService.reportListenEnd(api: Api, id: String, error: Exception) {
    // Cancellation counts as a deliberate stop; any other error means unavailable.
    tell(api, id, if (error is CancellationException) "stop" else "unavailable")
}
