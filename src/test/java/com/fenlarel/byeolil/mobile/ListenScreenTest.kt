package com.fenlarel.byeolil.mobile

import android.Manifest.permission.RECORD_AUDIO
import android.content.ContextWrapper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A new family with a second parent, 아빠, selected on screen; returns his phone's code. */
    private fun enter(seen: Boolean): String {
        StubServer.start()
        val token = StubServer.call("create", "", JSONObject().put("name", "엄마")).getString("token")
        val code = StubServer.call("invite", token, JSONObject().put("name", "아빠")).getString("code")
        StubServer.api(rule.activity, token)
        if (seen) rule.activity.getSharedPreferences(ListenNoticeState.PREFS, 0).edit()
            .putString(ListenNoticeState.SEEN, ListenNotice.seenKey(token)).commit()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { shown("아빠") }
        rule.onNodeWithText("아빠").performClick()
        rule.onNodeWithText("소리 듣기").assertIsEnabled()
        return code
    }

    @Test fun theNoticeComesFirstAndARefusalShowsTheServersWord() {
        enter(seen = false)
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText("나중에").performClick()
        rule.onNodeWithText(ListenNotice.TITLE).assertDoesNotExist()
        assertFalse(shown("연결을 준비") || shown("들은 시간"))
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText("알겠어요").performClick()
        rule.waitUntil(5_000) { shown("부모님 폰이 지금 응답할 수 없어요. · 들은 시간 0분 0초") }
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.onNodeWithText(ListenNotice.TITLE).assertDoesNotExist()
    }

    @Test fun aCallToThePhoneServiceConnectsIsStoppedAndEndsForTheMic() {
        val code = enter(seen = true)
        val app = rule.activity.application
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The parent's phone in this process: the service as Android starts it. Both sides read the
        // app's one session, so the service first starts on the phone's code and then gets an Api of
        // its own preferences, before the family's token is put back.
        val family = Api(app).token
        Api(app).token = code
        val controller = Robolectric.buildService(PhoneLocationService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val phone = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("phone-$name", mode)
        }
        PhoneLocationService::class.java.getDeclaredField("api").apply { isAccessible = true }.set(service, StubServer.api(phone, code))
        Thread.sleep(1_000)
        Api(app).token = family
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.waitUntil(20_000) { shown("듣고 있어요") && !shown("0분 0초") }
        rule.onNodeWithText("그만 듣기").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("듣기를 멈췄어요") && !shown("0분 0초") }
        rule.onNodeWithText("닫기").performScrollTo().performClick()
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        controller.startCommand(0, 2)
        rule.onNodeWithText("소리 듣기").performScrollTo().performClick()
        rule.waitUntil(20_000) { shown("부모님 폰의 마이크를 쓸 수 없어요") }
        controller.destroy()
    }
}
