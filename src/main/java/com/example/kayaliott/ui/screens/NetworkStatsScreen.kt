/*
 * Shows the last network diagnostics result and lets the user run them again. A run counter keys a
 * LaunchedEffect, so each increment restarts it. The effect initializes RouteConnectionManager and
 * awaits runFullDiagnostics, storing what it returns. A cached result is shown at once if one
 * exists.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kayaliott.network.NetworkStats
import com.example.kayaliott.network.RouteConnectionManager
import java.text.DateFormat
import java.util.Date

/**
 * Speed, ping, hops and quality of the selected route, as RouteConnectionManager measures them.
 */
@Composable
fun NetworkStatsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    var stats by remember { mutableStateOf<NetworkStats?>(routeManager.getCachedNetworkStats()) }
    var isTesting by remember { mutableStateOf(false) }
    // With no cached stats the counter starts at 1, so a test runs on entry. With a cached result
    // it starts at 0 and nothing runs until the button is pressed.
    var runs by remember { mutableIntStateOf(if (stats == null) 1 else 0) }

    LaunchedEffect(runs) {
        // Skips the 0 start, so cached stats are not remeasured on opening.
        if (runs == 0) return@LaunchedEffect
        isTesting = true
        routeManager.initialize()
        stats = routeManager.runFullDiagnostics()
        // Cleared only after runFullDiagnostics returns. Until then the spinner replaces the
        // figures and the button stays disabled, so a run is never restarted mid-way.
        isTesting = false
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        InfoTabHeader("Network Stats", onBack)
        // Copied to a local val so the delegated var can be smart-cast to non-null below.
        val current = stats
        when {
            isTesting -> {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                Text("Running speed test...")
            }
            current == null -> Text("No measurement yet")
            else -> {
                Text("Route: ${current.selectedRoute}")
                Text("Ping: ${current.pingMs} ms")
                // Two decimals in the default locale, e.g. 12.3456 → "12.35".
                Text("Download: ${"%.2f".format(current.downloadSpeedMbps)} Mbps")
                Text("Hops: ${current.hopCount}")
                Text("Quality: ${current.connectionQuality}")
                // lastChecked is read as epoch milliseconds and shown as a locale time of day
                // only.
                Text("Checked: ${DateFormat.getTimeInstance().format(Date(current.lastChecked))}")
            }
        }
        // Each press bumps runs, which restarts the effect above.
        Button(onClick = { runs++ }, enabled = !isTesting, modifier = Modifier.padding(top = 16.dp)) {
            Text("Run Test Again")
        }
    }
}

/** The back button and title of the home screen's info tabs (network stats, about, version check). */
@Composable
internal fun InfoTabHeader(title: String, onBack: () -> Unit) {
    // A "← Back" button followed by the title in titleLarge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}
