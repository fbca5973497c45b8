package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** 부모님 폰 곁의 소리 듣기: 안내를 거쳐 통화를 걸고, 그 상태와 끝을 말한다. */
@Composable
fun ListenSection(api: Api, parent: String) {
    val context = LocalContext.current
    val driver = remember(api) { CallDriver(context, api) }
    DisposableEffect(driver) { onDispose { driver.close() } }
    val notice = rememberListenNotice(api)
    val view = driver.view
    PagePanel {
        GroupTitle("주변 소리", UiGlyph.Listen)
        liveLine(view)?.let { StatusLine(if (view.ended == null) UiGlyph.Live else UiGlyph.Info, it) }
        if (view.phase == CallPhase.IDLE) {
            BrandButton("소리 듣기", Modifier.fillMaxWidth(), enabled = parent.isNotEmpty(), icon = UiGlyph.Listen) {
                notice.guard { driver.press(parent) }
            }
        } else BrandButton("그만 듣기", Modifier.fillMaxWidth(), icon = UiGlyph.Live) { driver.stop() }
        if (view.ended != null) TextButton({ driver.forget() }) { Text("닫기") }
    }
    ListenNoticeDialog(notice)
}

/** 지금 단계나 끝난 까닭을 한 줄로; 끝에는 들은 시간을 붙인다. */
private fun liveLine(view: LiveView): String? {
    val time = "${view.listened / 60_000}분 ${view.listened / 1_000 % 60}초"
    return when (view.phase) {
        CallPhase.STARTING -> "연결을 준비하고 있어요"
        CallPhase.CONNECTING -> "부모님 폰에 연결하고 있어요"
        CallPhase.LISTENING -> "듣고 있어요 · $time"
        CallPhase.RECONNECTING -> "연결이 끊겨 다시 잇고 있어요"
        CallPhase.IDLE -> when (view.ended) {
            null -> null
            CallEnd.FAMILY -> "듣기를 멈췄어요"
            CallEnd.PARENT -> "부모님 폰에서 듣기를 끝냈어요"
            CallEnd.MIC -> "부모님 폰의 마이크를 쓸 수 없어요"
            CallEnd.NO_ANSWER -> "부모님 폰이 응답하지 않아요"
            CallEnd.NO_CONNECT -> "부모님 폰에 연결하지 못했어요"
            CallEnd.NO_NETWORK -> "이 폰의 인터넷 연결을 확인해 주세요"
            CallEnd.REFUSED -> view.refused ?: "부모님 폰이 지금 응답할 수 없어요"
            CallEnd.DROPPED -> "연결이 끊겼어요"
            CallEnd.OLD -> "부모님 폰의 앱을 업데이트해 주세요"
        }?.let { "$it · 들은 시간 $time" }
    }
}
