package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * Runs on the caller's dispatcher. Unlike loadDialogServers, it does not switch to IO itself.
 */
private suspend fun fetchTestedServers(routingManager: LiveChannelRoutingManager, username: String, selectedChannelId: Int): List<TestedServerOption> {
    return routingManager.testAllServerCombinations(username, selectedChannelId)
}
