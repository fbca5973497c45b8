/*
 * Sends the trimmed form name as a create request, stores the returned token, marks the session
 * connected, clears the form and then reloads data through refresh.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

suspend fun createAndEnter(
    api: Api,
    form: MutableState<String>,
    connected: MutableState<Boolean>,
    refreshLock: Mutex,
    date: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    selected: MutableState<String>,
    error: MutableState<String>,
) {
    val response = api.request("create", JSONObject().put("name", form.value.trim()))
    // If the response has no token, getString throws here, so connected stays false and the form
    // keeps its text.
    api.token = response.getString("token")
    connected.value = true
    form.value = ""
    refresh(refreshLock, api, date, data, selected, error)
}
