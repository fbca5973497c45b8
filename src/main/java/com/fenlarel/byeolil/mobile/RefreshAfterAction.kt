/*
 * Reloads screen data after a user action by delegating straight to refresh.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

suspend fun refreshAfterAction(
    refreshLock: Mutex,
    api: Api,
    date: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    selected: MutableState<String>,
    error: MutableState<String>,
) {
    // The shared Mutex is passed on unchanged, so this reload uses the same lock as the other
    // refresh calls.
    refresh(refreshLock, api, date, data, selected, error)
}
