/*
 * Runs a forced version check through VersionCheckManager.forceCheck when the screen opens and
 * again on each "Check Again" press, then shows a spinner, a failure line, the update details or
 * an up-to-date line. The checks counter is the LaunchedEffect key, so each increment cancels the
 * running effect and starts a new check. isChecking disables the button and hides the old answer
 * while a check is out. result keeps the last answer given to the callback, and null there reads
 * as a failed check.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.utils.VersionCheckManager

/**
 * Asks the server for the latest version now, past the usual interval, and shows its answer.
 */
@Composable
fun VersionCheckScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps a single manager and username across recompositions; without it, each
    // recomposition would build a new manager and a new ApiService.
    val versionCheckManager = remember { VersionCheckManager(context) }
    val username = remember { ApiService(context).getUsername() }
    // Its value is never read; only its changes matter, as the effect key, so starting at 1 or 0
    // makes no difference.
    var checks by remember { mutableIntStateOf(1) }
    var isChecking by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }

    // Runs once on first composition and once more per increment of checks; leaving the screen
    // cancels it.
    LaunchedEffect(checks) {
        // result is not cleared here, so during a recheck the previous answer stays in state and
        // only the isChecking branch below hides it.
        isChecking = true
        versionCheckManager.forceCheck(username) { info ->
            result = info
            isChecking = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        InfoTabHeader("Version Check", onBack)
        // Copied into a local so the compiler can smart-cast it after the null check; a delegated
        // var cannot be smart-cast.
        val info = result
        // Branch order matters: isChecking wins over any stored result, and the null check must
        // come before info's fields are read.
        when {
            isChecking -> CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            info == null -> Text("Could not check for updates. Please try again later.")
            info.updateAvailable -> {
                Text("Update available: ${info.latestVersion} (${info.updateType})")
                Text("Installed: ${info.currentVersion}")
                info.releaseNotes.forEach { Text("• $it") }
            }
            else -> Text("You are up to date (version ${info.currentVersion})")
        }
        // Disabled during a check, so presses cannot pile up restarts of the effect while an
        // answer is pending.
        Button(onClick = { checks++ }, enabled = !isChecking, modifier = Modifier.padding(top = 16.dp)) {
            Text("Check Again")
        }
    }
}
