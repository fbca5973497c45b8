package com.fenlarel.byeolil.mobile

// 고지를 확인하고 그 확인이 기록된 뒤에만 대기 중인 동작을 넘겨주는 관문.
class NoticeGate {
    var open = false
        private set
    var busy = false
        private set
    var failure: String? = null
        private set

    // 고지를 먼저 읽기 전에는 실제 기능을 시작하지 않는다. 이미 본 고지면 바로 통과시킨다.
    private var pending: (() -> Unit)? = null

    fun guard(seen: Boolean, action: () -> Unit) {
        // While a confirmation is in flight, new requests are dropped rather than replacing the
        // pending action.
        if (seen) action() else if (!busy) {
            pending = action
            open = true
            failure = null
        }
    }

    // 두 번째 처리가 같은 고지 확인에 다시 닿지 않게 고지 화면을 먼저 잠근다.
    fun confirm(): Boolean {
        if (!open || busy || pending == null) return false
        busy = true
        failure = null
        return true
    }

    // 기록된 값이 고지 날짜와 같을 때만 대기 중인 동작을 돌려주고 대기는 비운다. 아니면 실패 문구를 남긴다.
    fun answered(recorded: String?, message: String?): (() -> Unit)? {
        if (!busy) return null
        busy = false
        // Any other value, including null, keeps the pending action so confirm can be retried.
        if (recorded != ListenNotice.VERSION) {
            failure = message ?: ListenNotice.FAILED
            return null
        }
        return pending.also {
            pending = null
            open = false
        }
    }

    /**
     * Ignored while busy, so answered still finds the pending action.
     */
    fun cancel() {
        if (!busy) {
            open = false
            pending = null
            failure = null
        }
    }
}
