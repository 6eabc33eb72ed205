package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.network.ErrorReportingManager

/**
 * If the exception has no message, the string template writes the literal text "null". The
 * username comes straight from getUsername and is not defaulted to empty.
 */
private suspend fun reportStreamException(errorReporter: ErrorReportingManager, e: Exception, selectedChannelId: Int, apiService: ApiService, currentServerInfo: MutableState<String?>) {
    errorReporter.reportStreamError(
        "UNKNOWN_ERROR",
        null,
        "Exception loading stream: ${e.message}",
        currentServerInfo.value,
        selectedChannelId,
        apiService.getUsername()
    )
}
