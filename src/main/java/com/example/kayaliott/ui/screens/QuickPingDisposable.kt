/*
 * Disposes a quick-ping effect by stopping the updater, cancelling its job and clearing the shared
 * state that held the updater.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.kayaliott.utils.QuickPingUpdater
import kotlinx.coroutines.Job

class QuickPingDisposable(
    private val updater: QuickPingUpdater,
    private val job: Job,
    private val quickPingUpdater: androidx.compose.runtime.MutableState<QuickPingUpdater?>
) : DisposableEffectResult {
    override fun dispose() {
        updater.stopUpdating()
        job.cancel()
        quickPingUpdater.value = null
    }
}
