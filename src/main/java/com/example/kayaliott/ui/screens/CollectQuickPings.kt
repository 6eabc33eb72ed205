/*
 * Copies each ping the updater emits into Compose state, suspending until the flow ends or the
 * caller cancels.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.utils.QuickPingUpdater

private suspend fun collectQuickPings(updater: QuickPingUpdater, currentQuickPing: MutableState<Int?>) {
    updater.pingFlow.collect { ping -> currentQuickPing.value = ping }
}
