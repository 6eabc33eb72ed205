/*
 * Re-runs the full server-combination test for a channel, on the caller's dispatcher.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager

/**
 * It never clears the routing cache first, so it may return cached routing answers.
 */
private suspend fun fetchTestedServersForRetry(routingManager: LiveChannelRoutingManager, username: String, selectedChannelId: Int): List<TestedServerOption> {
    return routingManager.testAllServerCombinations(username, selectedChannelId)
}
