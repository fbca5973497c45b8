package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Loads the day of [date] for the selected parent under [refreshLock], so two refreshes never
 * overlap; a failure keeps the old data and shows its text in [error].
 */
suspend fun refresh(
    refreshLock: Mutex,
    api: Api,
    date: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    selected: MutableState<String>,
    error: MutableState<String>,
) = refreshLock.withLock {
    try {
        val asked = selected.value
        val day = api.request("day?date=${date.value}&parent=${URLEncoder.encode(asked, "UTF-8")}")
        // A parent picked while this day loaded wins; the refresh that the pick started loads it.
        if (selected.value == asked) {
            data.value = day
            selected.value = day.optString("parent")
        }
        error.value = ""
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = ErrorText.of(e, "하루 기록을 불러오지 못했어요.")
    }
}

/** A new place centred on [sample]; no saved place is being edited. */
fun newPlace(
    editPlace: MutableState<SavedPlace?>,
    placeSource: MutableState<LocationSample?>,
    sample: LocationSample,
) {
    editPlace.value = null
    placeSource.value = sample
}
