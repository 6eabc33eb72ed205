/*
 * Reports an unexpected exception while loading a stream, including which server was in use.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.StreamErrorType

suspend fun reportStreamException(errorReporter: ErrorReportingManager, e: Exception, selectedChannelId: Int, apiService: ApiService, currentServerInfo: String?) {
    // A null exception message appears as "null" in the text; the username is passed as returned,
    // possibly null, without the empty-string fallback.
    errorReporter.reportStreamError(
        StreamErrorType.UNKNOWN_ERROR,
        null,
        "Exception loading stream: ${e.message}",
        currentServerInfo,
        selectedChannelId,
        apiService.getUsername()
    )
}
