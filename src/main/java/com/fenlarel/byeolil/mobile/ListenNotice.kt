package com.fenlarel.byeolil.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.MessageDigest

/**
 * 주변 소리를 듣기 전에 보여 주는 안내 문구.
 */
object ListenNotice {
    /**
     * 안내 문구의 버전. 확인 기록 키의 앞부분으로 쓰인다.
     */
    const val VERSION = "2026-12-07"

    /**
     * 토큰의 SHA-256 다이제스트를 16진수로 적은 앞 16자리에 버전을 붙인 확인 기록 키.
     */
    fun seenKey(token: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Sixteen characters keep the first 8 bytes. A new VERSION changes every key, so older
        // records no longer count as seen.
        return "$VERSION:${digest.take(16)}"
    }

    /** 저장된 값이 이 토큰의 확인 키와 같은지. 토큰이 비어 있으면 확인하지 않은 것으로 본다. */
    fun seen(stored: String?, token: String): Boolean =
        token.isNotEmpty() && stored == seenKey(token)

    /** 안내 화면의 제목. */
    const val TITLE = "주변 소리를 듣기 전에"

    val LINES = listOf(
        "부모님 폰 곁의 소리가 그대로 들려요. 곁에 계신 다른 분의 대화도 들릴 수 있어요.",
        "다른 사람의 대화를 몰래 듣는 것은 법(통신비밀보호법)에 걸릴 수 있어요. 대화가 들리면 그만 들어 주세요.",
        "들은 다른 분의 말은 녹음하거나 남에게 전하지 말아 주세요.",
        "부모님이 괜찮으신지 확인하는 데에만 써 주세요.",
    )

    /** 안내 아래에 붙는 문구: 「알겠어요」를 누르면 확인한 것으로 남는다는 설명. */
    const val FOOT = "「알겠어요」를 누르면 이 안내를 확인한 것으로 남아요."

    /** 확인 기록을 남기지 못했을 때 보여 주는 문구. */
    const val FAILED = "확인을 남기지 못했어요. 연결을 확인하고 다시 눌러 주세요."
}

@Composable
internal fun rememberListenNotice(api: Api): ListenNoticeState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on api only, so a new api rebuilds the state.
    return remember(api) {
        ListenNoticeState(api, context.getSharedPreferences(ListenNoticeState.PREFS, Context.MODE_PRIVATE), scope)
    }
}

@Composable
internal fun ListenNoticeDialog(notice: ListenNoticeState) {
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
                    ListenNotice.FOOT,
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
