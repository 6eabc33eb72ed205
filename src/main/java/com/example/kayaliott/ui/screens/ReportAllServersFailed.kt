/*
 * Reports that every server failed for a channel, tagging the message as coming from the fallback
 * test.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.StreamErrorType

suspend fun reportAllServersFailed(errorReporter: ErrorReportingManager, selectedChannelId: Int, username: String) {
    // The fourth argument, which carries server info in the other report call, is null here.
    errorReporter.reportStreamError(
        StreamErrorType.ALL_SERVERS_FAILED,
        null,
        "No working servers for channel $selectedChannelId (fallback test)",
        null,
        selectedChannelId,
        username
    )
}
