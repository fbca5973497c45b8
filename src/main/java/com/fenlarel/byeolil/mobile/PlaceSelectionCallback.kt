/*
 * Builds a callback that forwards each chosen location sample to newPlace with both captured
 * states.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.MutableState

fun placeSelectionCallback(
    editPlace: MutableState<SavedPlace?>,
    placeSource: MutableState<LocationSample?>,
): (LocationSample) -> Unit = { sample ->
    newPlace(editPlace, placeSource, sample)
}
