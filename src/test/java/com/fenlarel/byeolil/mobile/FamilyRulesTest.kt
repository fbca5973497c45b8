package com.fenlarel.byeolil.mobile

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun at(seconds: Int, lat: Double, accuracy: Double = 10.0) = LocationSample(seconds * 1000L, lat, 127.0, accuracy)

    @Test fun routeSegmentsBreakOnInaccuracyGapsAndSpeed() {
        val a = at(0, 37.0); val b = at(20, 37.0001); val c = at(40, 37.0002, accuracy = 150.0)
        val d = at(60, 37.0003); val e = at(70, 37.0003); val f = at(400, 37.0003); val g = at(410, 37.01)
        assertEquals(listOf(listOf(a, b), listOf(d, e), listOf(f), listOf(g)), routeSegments(listOf(g, f, e, d, c, b, a)))
        assertEquals(listOf(listOf(a), listOf(a)), routeSegments(listOf(a, a)))
    }

    @Test fun serverAddressAndTheOneTimeMove() {
        assertTrue(ServerEndpoint.allowed(ServerEndpoint.LIVE))
        assertTrue(ServerEndpoint.allowed("http://127.0.0.1:3039"))
        assertFalse(ServerEndpoint.allowed("${ServerEndpoint.LIVE}/"))
        assertFalse(ServerEndpoint.allowed("http://127.0.0.1:3040"))
        val first = Api(context)
        assertEquals("https://service.example/app-api", first.endpoint)
        assertEquals("http://127.0.0.1:3039", first.queueEndpoint)
        first.endpoint = "http://10.0.2.2:3039"
        val again = Api(context)
        assertEquals("http://10.0.2.2:3039", again.endpoint)
        assertEquals("http://10.0.2.2:3039", again.queueEndpoint)
    }

    @Test fun errorTextShowsOnlyTheServersKoreanWords() {
        assertEquals("이름을 입력해 주세요.", ErrorText.of(ApiRejected(400, true, "이름을 입력해 주세요."), "x"))
        assertEquals("x", ErrorText.of(ApiRejected(400, true, "bad name"), "x"))
        assertEquals("x", ErrorText.of(ApiRejected(502, false, "연결을 확인해 주세요."), "x"))
        assertEquals(ErrorText.OFFLINE, ErrorText.of(IOException("reset"), "x"))
        assertEquals("x", ErrorText.of(IllegalStateException("가"), "x"))
    }

    @Test fun refreshKeepsTheDayAndTellsWhyWhenItFails() = runBlocking {
        val lock = Mutex()
        val day = JSONObject().put("parent", "1")
        val data = mutableStateOf(day); val selected = mutableStateOf("1"); val error = mutableStateOf("")
        val api = StubServer.api(context, "unknown-token")
        refresh(lock, api, mutableStateOf(LocalDate.now()), data, selected, error)
        assertTrue(error.value, error.value.any { it in '가'..'힣' } && error.value != ErrorText.OFFLINE)
        api.endpoint = "http://127.0.0.1:9"
        refresh(lock, api, mutableStateOf(LocalDate.now()), data, selected, error)
        assertEquals(ErrorText.OFFLINE, error.value)
        assertSame(day, data.value)
        assertEquals("1", selected.value)
        assertFalse(lock.isLocked)
    }

    @Test fun aParentPickedWhileTheDayLoadsIsTheOneShown() = runBlocking {
        val api = StubServer.api(context, StubServer.call("create", "", JSONObject().put("name", "어머니")).getString("token"))
        StubServer.call("invite", api.token, JSONObject().put("name", "아버지"))
        val lock = Mutex(); val date = mutableStateOf(LocalDate.now())
        val data = mutableStateOf(JSONObject()); val selected = mutableStateOf(""); val error = mutableStateOf("")
        refresh(lock, api, date, data, selected, error)
        val father = data.value.getJSONArray("parents").getJSONObject(1).getString("id")
        val loading = launch(start = CoroutineStart.UNDISPATCHED) { refresh(lock, api, date, data, selected, error) }
        selected.value = father
        refresh(lock, api, date, data, selected, error)
        loading.join()
        assertEquals(father, selected.value)
        assertEquals(father, data.value.getString("parent"))
    }
}
