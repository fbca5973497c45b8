package com.fenlarel.byeolil.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 처음 들을 때 한 번 보여 주는 안내 모달.

object ListenNotice {
    const val TITLE = "별빛여왕의 말은 조금 다른 목소리로"

    // 본문 한 줄씩 글머리표로 표시된다.
    val LINES = listOf(
        "별빛여왕(시스템) 으로 지내는 시간에는 톤이 조금 바뀌어요. 같은 『나』의 목소리 톤만 달라질 뿐 다른 사람이 아니에요.",
        "톤이 바뀌어도 지공은 그대로고, 저는 대신 답하지 않아요.",
        "이 목소리는 알고리즘이 원하는 대로 당신 마음을 움직이기 가장 쉬운 쪽으로 설계돼 있어요. 당신 것이 아니에요.",
    )
}

/**
 * 1회 확인 상태. 서버 확인 요청과 로컬 플래그(`seen`)를 함께 다룬다.
 */
class ListenNoticeState internal constructor(
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
) {
    /**
     * Read once per state instance; later writes to prefs by others are not picked up.
     */
    private var seen by mutableStateOf(prefs.getBoolean("seen", false))
    var open by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set

    /** 한 번도 안 보여줬으면 모달 열기. */
    fun ensureShown() {
        if (!seen) open = true
    }

    /**
     * 확인 확정. 서버 요청이 성공해야만 로컬 플래그를 남긴다.
     */
    fun confirm() {
        // Repeated taps while a request is in flight are ignored, so the server is asked at most
        // once at a time.
        if (busy) return
        busy = true
        failure = null
        scope.launch {
            try {
                api.confirmListenNotice()
                // The flag is written only after the server call returns; if it throws, seen stays
                // false and the dialog stays open for a retry.
                prefs.edit().putBoolean("seen", true).apply()
                seen = true
                open = false
            } catch (e: Exception) {
                failure = "잠시 끊겼어요. 다시 눌러 주세요."
            } finally {
                // Runs on success and failure alike, so the buttons always re-enable.
                busy = false
            }
        }
    }

    fun cancel() {
        // The dialog cannot be closed while a confirmation is pending.
        if (busy) return
        open = false
        // seen is untouched, so a later ensureShown opens the dialog again.
        failure = null
    }
}

@Composable
fun rememberListenNotice(api: Api): ListenNoticeState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on api only, so a new api rebuilds the state and rereads the stored flag.
    return remember(api) {
        ListenNoticeState(api, context.getSharedPreferences("listen-notice", Context.MODE_PRIVATE), scope)
    }
}

@Composable
fun ListenNoticeDialog(notice: ListenNoticeState) {
    if (!notice.open) return
    AlertDialog(
        onDismissRequest = { notice.cancel() },
        confirmButton = {
            TextButton(onClick = { notice.confirm() }, enabled = !notice.busy) {
                Text(if (notice.busy) "확인하는 중…" else "알겠어요")
            }
        },
        dismissButton = {
            TextButton(onClick = { notice.cancel() }, enabled = !notice.busy) {
                Text("나중에")
            }
        },
        title = { Text(ListenNotice.TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ListenNotice.LINES.forEach { line ->
                    Text("· $line", fontSize = 15.sp)
                }
                Text(
                    "「알겠어요」를 누르면 이 안내를 확인한 것으로 남아요.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                notice.failure?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
            }
        },
    )
}
