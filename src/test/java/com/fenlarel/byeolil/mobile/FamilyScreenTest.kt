package com.fenlarel.byeolil.mobile

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val seoul = ZoneId.of("Asia/Seoul")
    // Rows within today in Seoul, whatever the hour: from 15 minutes ago, or from midnight.
    private val base = maxOf(System.currentTimeMillis() - 15 * 60_000L, LocalDate.now(seoul).atStartOfDay(seoul).toInstant().toEpochMilli())

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    private fun post(code: String, minute: Int, lat: Double = 37.5665) =
        StubServer.call("location", code, JSONObject().put("at", base + minute * 60_000L).put("lat", lat).put("lon", 126.978).put("accuracy", 20.0))

    /** A family made on the server with the app's session set to it; returns its token. */
    private fun family(): String {
        StubServer.start()
        val token = StubServer.call("create", "", JSONObject().put("name", "어머니")).getString("token")
        StubServer.api(context, token)
        return token
    }
    private fun invite(token: String, name: String) = StubServer.call("invite", token, JSONObject().put("name", name)).getString("code")

    @Test fun serverAddressKeepsOnlyAllowedValues() {
        launch()
        rule.onNodeWithText("서버 주소").performScrollTo().performTextReplacement("http://10.0.0.9:3039")
        rule.onNodeWithText("주소 저장").performScrollTo().performClick()
        waitFor("쓸 수 없는 서버 주소예요.")
        rule.onNodeWithText("서버 주소").performScrollTo().performTextReplacement("http://127.0.0.1:3039")
        rule.onNodeWithText("주소 저장").performScrollTo().performClick()
        assertEquals("http://127.0.0.1:3039", Api(context).endpoint)
    }

    @Test fun createsAFamilyAndEntersItsDay() {
        StubServer.start()
        StubServer.api(context)
        launch()
        rule.onNodeWithText("가족 만들기").performScrollTo().performClick()
        waitFor("이름을 입력해 주세요.")
        rule.onNodeWithText("부모님 이름").performScrollTo().performTextReplacement("어머니")
        rule.onNodeWithText("가족 만들기").performScrollTo().performClick()
        waitFor("이동 경로")
        waitFor("어머니")
        assertTrue(Api(context).token.isNotEmpty())
    }

    @Test fun invitesAPhoneAndAWatch() {
        family()
        launch()
        waitFor("초대")
        rule.onNodeWithText("부모님 이름").performScrollTo().performTextReplacement("아버지")
        rule.onNodeWithText("부모님 폰 초대").performScrollTo().performClick()
        waitFor("초대 코드 ")
        val phone = rule.onNodeWithText("초대 코드 ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        rule.onNodeWithText("워치 연결").performScrollTo().performClick()
        waitFor("워치 연결 코드")
        rule.onNodeWithText("닫기").performClick()
        gone("워치 연결 코드")
        rule.onNodeWithText(phone).assertExists()
    }

    @Test fun dayFollowsParentDateAndResume() {
        val code = invite(family(), "아버지")
        launch()
        waitFor("아버지")
        rule.onNodeWithText("아버지").performScrollTo().performClick()
        waitFor("이날 받은 위치가 없어요")
        scenario.moveToState(Lifecycle.State.CREATED)
        post(code, 5)
        scenario.moveToState(Lifecycle.State.RESUMED)
        gone("이날 받은 위치가 없어요")
        rule.onNodeWithContentDescription("전날").performClick()
        waitFor("${LocalDate.now(seoul).minusDays(1)}")
        waitFor("이날 받은 위치가 없어요")
    }

    @Test fun routeMapGetsTheDaysRows() {
        val code = invite(family(), "아버지")
        post(code, 0, 37.55); post(code, 10, 37.56)
        launch()
        waitFor("아버지")
        rule.onNodeWithText("아버지").performScrollTo().performClick()
        gone("이날 받은 위치가 없어요")
        lateinit var map: WebView
        scenario.onActivity { map = it.window.decorView.webViews().single() }
        val page = shadowOf(map).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("L.map(") && page.data.contains("\"tiles\":true") && page.data.contains(".leaflet-container") && !page.data.contains("__MAP_JS__"))
        shadowOf(map).webViewClient.onPageFinished(map, page.baseUrl)
        val js = shadowOf(map).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("setData(") && js.contains("[37.55,126.978") && js.contains("\"caption\":\"아버지\""))
    }

    @Test fun pickedPhotoBecomesTheMarker() {
        post(invite(family(), "아버지"), 2)
        launch()
        waitFor("아버지")
        rule.onNodeWithText("아버지").performScrollTo().performClick()
        gone("이날 받은 위치가 없어요")
        val photo = android.net.Uri.parse("content://photos.test/1")
        shadowOf(context.contentResolver).registerInputStream(photo, java.io.File("src/main/res/drawable/ui_house.png").inputStream())
        rule.onNodeWithText("마커 사진 고르기").performScrollTo().performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(photo))
        }
        lateinit var map: WebView
        rule.waitUntil(10_000) {
            scenario.onActivity { map = it.window.decorView.webViews().single() }
            shadowOf(map).webViewClient.onPageFinished(map, "")
            shadowOf(map).lastEvaluatedJavascript.contains("\"avatar\":\"data:image\\/png;base64,")
        }
    }

    @Test fun savesRenamesAndRemovesAPlaceWithItsVisit() {
        val code = StubServer.call("watch-invite", family(), JSONObject()).getString("code")
        post(code, 3); post(code, 13)
        launch()
        gone("이날 받은 위치가 없어요")
        rule.onNodeWithContentDescription("장소 만들기").performScrollTo().performClick()
        rule.onNodeWithText("장소 이름").performTextReplacement("집")
        rule.onNode(hasText("저장") and hasAnyAncestor(isDialog())).performClick()
        waitFor("방문 확인 반경 150m")
        waitFor("10분")
        rule.onAllNodes(hasText("집"), useUnmergedTree = true).assertCountEquals(2) // the list and the visit
        rule.onNodeWithText("방문 확인 반경 150m").performScrollTo().performClick()
        rule.onNodeWithText("장소 이름").performTextReplacement("우리 집")
        rule.onNode(hasText("저장") and hasAnyAncestor(isDialog())).performClick()
        waitFor("우리 집")
        rule.onNodeWithText("방문 확인 반경 150m").performScrollTo().performClick()
        rule.onNodeWithText("장소 삭제").performScrollTo().performClick()
        rule.onNode(hasText("삭제") and hasAnyAncestor(isDialog())).performClick()
        gone("방문 확인 반경 150m")
    }
}

fun android.view.View.webViews(): List<WebView> = when (this) {
    is WebView -> listOf(this)
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
    else -> emptyList()
}
