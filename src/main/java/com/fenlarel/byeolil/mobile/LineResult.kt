/*
 * Closed set of line outcomes; each variant overrides toString with a short label.
 */
package com.fenlarel.byeolil.mobile

sealed class LineResult {
    data class Live(val count: Int) : LineResult() {
        override fun toString() = "live $count"
    }

    object Empty : LineResult() {
        override fun toString() = "empty"
    }

    /**
     * The label leaves out id, so every Listen prints the same.
     */
    data class Listen(val id: String) : LineResult() {
        override fun toString() = "listen"
    }

    /**
     * Integer division truncates, so retryAfter 2500 prints "busy 2초", and null prints "busy -초".
     */
    data class Busy(val retryAfter: Long?) : LineResult() {
        // retryAfter 는 밀리초, 표시는 초 단위
        override fun toString() = "busy ${retryAfter?.let { it / 1000 } ?: "-"}초"
    }

    data class Refused(val code: Int) : LineResult() {
        override fun toString() = "refused $code"
    }

    data class Failed(val what: String) : LineResult() {
        override fun toString() = "failed $what"
    }
}
