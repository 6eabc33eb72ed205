/*
 * Two stateless dialogs for the report flow. One offers every ReportType as a button and hands the
 * pick to a callback; the other shows an outcome the caller has already formatted. Nothing here
 * sends a report: the caller does that, drives isLoading while it runs and decides which dialog to
 * show.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.network.ReportType

/**
 * Lists the report types for a channel or movie with the reports left this hour; picking one hands
 * it to onReportTypeSelected. While isLoading the choices are disabled.
 */
@Composable
fun ReportSelectionDialog(
    channelName: String,
    remainingReports: Int,
    onReportTypeSelected: (ReportType) -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false
) {
    // Dismissing by back or an outside tap still calls onDismiss while loading; only the Cancel
    // button is disabled then.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report a problem") },
        text = {
            Column {
                Text(channelName, style = MaterialTheme.typography.titleMedium)
                // The count is only displayed; at 0 the report buttons stay enabled.
                Text("Reports left this hour: $remainingReports", style = MaterialTheme.typography.bodySmall)
                if (isLoading) CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                // Buttons follow ReportType's declaration order, so a new type gets a button with
                // no change here.
                ReportType.entries.forEach { type ->
                    TextButton(
                        onClick = { onReportTypeSelected(type) },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("${type.getEmoji()} ${type.getDisplayName()}")
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isLoading) { Text("Cancel") } }
    )
}

/**
 * The outcome of a report: an icon and title in the outcome's colour, and the message.
 */
@Composable
fun ReportResultDialog(
    title: String,
    message: String,
    icon: String,
    color: Color,
    onDismiss: () -> Unit
) {
    // With no dismiss button, OK, back and an outside tap all lead to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Text(icon, fontSize = 32.sp) },
        title = { Text(title, color = color) },
        text = { Text(message) },
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } }
    )
}
