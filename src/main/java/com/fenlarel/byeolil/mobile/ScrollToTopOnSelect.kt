/*
 * Animates the given scroll state back to the top and suspends until done.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.ScrollState

suspend fun scrollToTopOnSelect(
    screenScroll: ScrollState,
) {
    screenScroll.animateScrollTo(0)
}
