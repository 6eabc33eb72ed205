/*
 * Clears all stored sessions on click, then updates the caller's session list, daily stats and
 * dialog flag to match the emptied storage.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.DailyUsageStats
import com.example.kayaliott.analytics.StreamingSession

@Composable
internal fun ClearSessionsButton(
    storage: AnalyticsStorage,
    sessions: MutableState<List<StreamingSession>>,
    dailyStats: MutableState<DailyUsageStats>,
    showClearDialog: MutableState<Boolean>
) {
    // The click handler is remembered per storage instance, so it is rebuilt only when storage
    // changes.
    TextButton(
        onClick = remember(storage) {
            {
                storage.clearAllSessions()
                sessions.value = emptyList()
                // Read back from storage after clearing so the totals reflect its actual state.
                dailyStats.value = storage.calculateDailyUsage()
                showClearDialog.value = false
            }
        }
    ) { Text("Clear All") }
}
