/*
 * Tests all server combinations for a channel on the IO dispatcher, publishes the results to
 * Compose state and then opens the server dialog, so the dialog opens only after its list is
 * filled.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openServerSelectionDialog(
    apiService: ApiService,
    isTestingForDialog: androidx.compose.runtime.MutableState<Boolean>,
    routingManager: LiveChannelRoutingManager,
    channelId: Int,
    allTestedServers: androidx.compose.runtime.MutableState<List<TestedServerOption>>,
    showServerDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    isTestingForDialog.value = true
    val username = apiService.getUsername() ?: ""
    // Only the test runs on the IO dispatcher; the state writes after it run back on the caller's
    // context.
    val testedServers = withContext(Dispatchers.IO) {
        routingManager.testAllServerCombinations(username, channelId)
    }
    allTestedServers.value = testedServers
    isTestingForDialog.value = false
    showServerDialog.value = true
    android.util.Log.d("LiveChannelPlayer", "✅ Opening server dialog with ${testedServers.size} servers")
}
