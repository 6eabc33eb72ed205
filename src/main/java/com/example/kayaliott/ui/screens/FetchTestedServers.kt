package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * Runs on the caller's dispatcher. Unlike loadDialogServers, it does not switch to IO itself.
 * forceRefresh drops the cached routing answers first, so the routing API is asked again.
 */
suspend fun fetchTestedServers(routingManager: LiveChannelRoutingManager, username: String, selectedChannelId: Int, forceRefresh: Boolean = false): List<TestedServerOption> {
    if (forceRefresh) routingManager.clearCache()
    return routingManager.testAllServerCombinations(username, selectedChannelId)
}
