/*
 * Detaches a lifecycle observer when the Compose effect that returned this object is disposed.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposal(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
