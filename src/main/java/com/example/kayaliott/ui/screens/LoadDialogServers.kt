/*
 * Tests all servers for a channel and then opens the picker dialog, toggling Compose state so the
 * UI can show progress.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadDialogServers(apiService: ApiService, isTestingForDialog: MutableState<Boolean>, routingManager: LiveChannelRoutingManager, selectedChannelId: Int, allTestedServers: MutableState<List<TestedServerOption>>, showServerDialog: MutableState<Boolean>) {
    // The testing flag goes up before the slow call and down after it; if the call throws, it
    // stays true and the dialog never opens.
    isTestingForDialog.value = true
    // A missing username becomes an empty string rather than aborting the test.
    val username = apiService.getUsername() ?: ""
    val servers = withContext(Dispatchers.IO) {
        routingManager.testAllServerCombinations(username, selectedChannelId)
    }
    allTestedServers.value = servers
    isTestingForDialog.value = false
    // Opened last, so the dialog first renders with the new server list.
    showServerDialog.value = true
}
