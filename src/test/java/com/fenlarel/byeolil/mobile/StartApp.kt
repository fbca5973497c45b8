package com.fenlarel.byeolil.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): opens MainActivity under Robolectric,
 * points it at the stand-in server through the server-address field, creates a family and prints
 * each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        System.setProperty("stub.port", "3039")
        StubServer.start()
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        rule.onNodeWithText("서버 주소").performScrollTo().performTextReplacement(System.getProperty("endpoint", StubServer.URL))
        rule.onNodeWithText("주소 저장").performScrollTo().performClick()
        rule.onNodeWithText("부모님 이름").performScrollTo().performTextReplacement(System.getProperty("parent", "어머니"))
        rule.onNodeWithText("가족 만들기").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("이동 경로")).fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString(Int.MAX_VALUE))
    }
}
