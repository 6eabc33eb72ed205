/*
 * Submits a channel report and turns its outcome into the contents of a result dialog held in
 * Compose state. submitChannelReport sends the report along with the current live server from the
 * global manager. It then clears the submitting flag, closes the report dialog and passes the
 * result to showReportResult. showReportResult maps each result type to a title, message, icon and
 * color, and sets the visibility flag last.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.ui.graphics.Color
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType

suspend fun submitChannelReport(
    reportManager: ChannelReportManager,
    reportType: ReportType,
    globalServerManager: GlobalServerManager,
    currentChannelId: Int,
    currentChannelTitle: String,
    analyticsTracker: UnifiedAnalyticsTracker?,
    workingUrl: String?,
    isSubmittingReport: androidx.compose.runtime.MutableState<Boolean>,
    showReportDialog: androidx.compose.runtime.MutableState<Boolean>,
    reportResultTitle: androidx.compose.runtime.MutableState<String>,
    reportResultMessage: androidx.compose.runtime.MutableState<String>,
    reportResultIcon: androidx.compose.runtime.MutableState<String>,
    reportResultColor: androidx.compose.runtime.MutableState<Color>,
    showReportResultDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // The channel, tracker and URL are the values at the moment of the call, so later changes do
    // not reach this report.
    val result = reportManager.submitReport(
        reportType = reportType,
        channelId = currentChannelId,
        channelName = currentChannelTitle,
        analyticsTracker = analyticsTracker,
        serverInfo = globalServerManager.getCurrentLiveServer(),
        streamUrl = workingUrl
    )

    // Both flags are reset only after submitReport returns, so the report dialog stays open while
    // the request is pending.
    isSubmittingReport.value = false
    showReportDialog.value = false
    // showReportResult writes into the caller's state holders, so the dialog fields of any earlier
    // report are overwritten.
    showReportResult(result, reportResultTitle, reportResultMessage, reportResultIcon, reportResultColor, showReportResultDialog)
}

/**
 * Fills the result dialog fields for a report's outcome and shows the dialog.
 */
fun showReportResult(
    result: ReportResult,
    reportResultTitle: androidx.compose.runtime.MutableState<String>,
    reportResultMessage: androidx.compose.runtime.MutableState<String>,
    reportResultIcon: androidx.compose.runtime.MutableState<String>,
    reportResultColor: androidx.compose.runtime.MutableState<Color>,
    showReportResultDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Every branch writes all four display fields before the visibility flag, so an earlier
    // report's title, icon or color is not left beside a new message.
    when (result) {
        is ReportResult.Success -> {
            reportResultTitle.value = "Thank You!"
            // The message text comes from the result itself; only the title, icon and color are
            // fixed for each type.
            reportResultMessage.value = result.message
            reportResultIcon.value = "✅"
            reportResultColor.value = Color(0xFF4CAF50)
            showReportResultDialog.value = true
        }
        is ReportResult.RateLimited -> {
            reportResultTitle.value = "Please Wait"
            reportResultMessage.value = result.message
            reportResultIcon.value = "⏱️"
            // RateLimited and ServerError share this color value, and NetworkError and AuthError
            // share another; only Success uses its own.
            reportResultColor.value = Color(0xFFFFA500)
            showReportResultDialog.value = true
        }
        is ReportResult.NetworkError -> {
            reportResultTitle.value = "Connection Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "📡"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
        is ReportResult.ServerError -> {
            reportResultTitle.value = "Service Unavailable"
            reportResultMessage.value = result.message
            reportResultIcon.value = "⚠️"
            reportResultColor.value = Color(0xFFFFA500)
            showReportResultDialog.value = true
        }
        is ReportResult.AuthError -> {
            reportResultTitle.value = "Authentication Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "🔒"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
    }
}
