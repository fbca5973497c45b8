/*
 * Requests an invite for the current form name and publishes the returned code to the caller's
 * state.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun createInvite(
    api: Api,
    form: MutableState<String>,
    code: MutableState<String>,
) {
    // Unlike creation, the name is sent untrimmed.
    val response = api.request("invite", JSONObject().put("name", form.value))
    code.value = response.getString("code")
}
