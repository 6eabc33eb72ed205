/*
 * Two update dialogs share one notes body and differ in how they close. The optional one treats
 * back or an outside tap like its Skip button. The mandatory one blocks both and ignores dismiss
 * requests, so it stays up until the caller stops showing it.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.utils.VersionCheckManager

/**
 * An optional update: the user may update now or skip this version.
 */
@Composable
fun MinorUpdateDialog(
    updateInfo: VersionCheckManager.UpdateInfo,
    onUpdateClick: () -> Unit,
    onSkipClick: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onSkipClick,
        title = { Text("Update available: ${updateInfo.latestVersion}") },
        text = { UpdateNotes(updateInfo) },
        confirmButton = { Button(onClick = onUpdateClick) { Text("Update") } },
        dismissButton = { TextButton(onClick = onSkipClick) { Text("Skip") } }
    )
}

/**
 * A mandatory update: the dialog cannot be dismissed, only acted on.
 */
@Composable
fun MajorUpdateDialog(
    updateInfo: VersionCheckManager.UpdateInfo,
    onUpdateClick: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("Update required: ${updateInfo.latestVersion}") },
        text = { UpdateNotes(updateInfo) },
        confirmButton = { Button(onClick = onUpdateClick) { Text("Update") } }
    )
}

@Composable
private fun UpdateNotes(updateInfo: VersionCheckManager.UpdateInfo) {
    Column {
        Text("You have version ${updateInfo.currentVersion}.")
        // Each release note becomes its own bullet line; an empty list shows none.
        updateInfo.releaseNotes.forEach { Text("• $it") }
        // The beta message shows only for a beta update whose message has some non-blank text.
        if (updateInfo.isBeta && updateInfo.betaMessage.isNotBlank()) Text(updateInfo.betaMessage)
    }
}
