/*
 * Animates the given scroll state back to offset zero and suspends until finished.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.ScrollState

private suspend fun scrollToTopOnSelectChange(
    screenScroll: ScrollState,
) {
    screenScroll.animateScrollTo(0)
}
