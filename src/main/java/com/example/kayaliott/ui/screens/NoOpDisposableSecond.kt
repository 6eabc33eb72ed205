package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * A second no-op dispose result; it behaves the same as NoOpDisposable.
 */
class NoOpDisposableSecond : DisposableEffectResult {
    override fun dispose() {
        // Nothing to clean up
    }
}
