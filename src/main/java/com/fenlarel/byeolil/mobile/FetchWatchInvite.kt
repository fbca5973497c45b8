/*
 * Fetches a watch invite code and then opens the watch sheet.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun fetchWatchInvite(
    api: Api,
    code: MutableState<String>,
    sheet: MutableState<String>,
) {
    val response = api.request("watch-invite", JSONObject())
    code.value = response.getString("code")
    // The sheet switches only after a code was read, so a failed request leaves it unchanged.
    sheet.value = "watch"
}
