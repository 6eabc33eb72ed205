/*
 * Runs a test of every server combination for a channel and stores the results in Compose state,
 * keeping a testing flag raised while the test runs.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

suspend fun loadTestedServers(
    apiService: ApiService,
    routingManager: LiveChannelRoutingManager,
    channelId: Int,
    isTestingForDialog: androidx.compose.runtime.MutableState<Boolean>,
    allTestedServers: androidx.compose.runtime.MutableState<List<TestedServerOption>>
) {
    isTestingForDialog.value = true
    // A null username is passed on as an empty string.
    val testedServers = routingManager.testAllServerCombinations(apiService.getUsername() ?: "", channelId)
    allTestedServers.value = testedServers
    isTestingForDialog.value = false
}
