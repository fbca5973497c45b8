package com.fenlarel.byeolil.mobile

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 왜 멈추고 왜 살아났는지 남기는 작은 일지.
class PaceLog(private val file: File) {
    // 일정 크기를 넘으면 ".1" 파일로 넘기고 새로 쓴다.
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA)

    @Synchronized
    fun note(text: String) {
        // IO failures are swallowed, so logging never throws.
        try {
            // Past 262,144 bytes the file moves aside to ".1" and appending starts fresh.
            if (file.length() > LIMIT) file.renameTo(File("${file.path}.1"))
            // 이어 찍어야 하니 append.
            file.appendText("${stamp.format(Date())} $text\n")
        } catch (e: IOException) {
        }
    }

    private companion object { const val LIMIT = 256 * 1024L }
}
