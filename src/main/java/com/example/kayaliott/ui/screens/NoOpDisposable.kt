package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for effects that hold nothing to release.
 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to clean up
    }
}
