package com.fenlarel.byeolil.mobile

import java.io.IOException

/**
 * 화면에 글로 보일 오류 문구를 고른다.
 *
 * 서버가 답한 한국어 메시지는 그대로 쓰고, IOException 은 [OFFLINE] 으로
 * 바꾸며, 그 밖에는 `fallback` 을 쓴다.
 */
object ErrorText {
    const val OFFLINE = "이 폰의 인터넷 연결을 확인해 주세요."

    fun of(failure: Throwable, fallback: String): String = when {
        // A null or non-Korean message from an answered rejection falls back.
        failure is ApiRejected && failure.answered ->
            failure.message?.takeIf { it.korean() } ?: fallback
        // 네트워크 수준의 IOException 은 메시지를 쓰지 않는다.
        failure is IOException -> OFFLINE
        else -> fallback
    }

    /**
     * This range covers precomposed Hangul syllables only; lone jamo don't match.
     */
    private fun String.korean() = any { it in '가'..'힣' }
}
