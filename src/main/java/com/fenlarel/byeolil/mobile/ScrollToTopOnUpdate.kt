/*
 * Suspends while animating the supplied scroll state back to its top offset.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.ScrollState

private suspend fun scrollToTopOnUpdate(
    screenScroll: ScrollState,
) {
    screenScroll.animateScrollTo(0)
}
