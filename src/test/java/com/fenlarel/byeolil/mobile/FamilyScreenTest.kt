package com.fenlarel.byeolil.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreenSetsTheServerAddress() {
        rule.onNodeWithText("부모님 이름").assertExists()
        rule.onNodeWithText("서버 주소").performTextReplacement("http://10.0.0.9:3039")
        rule.onNodeWithText("주소 저장").performClick()
        rule.onNodeWithText("쓸 수 없는 서버 주소예요.").assertExists()
        rule.onNodeWithText("서버 주소").performTextReplacement(StubServer.URL)
        rule.onNodeWithText("주소 저장").performClick()
        assertEquals(StubServer.URL, Api(rule.activity).endpoint)
    }
}
