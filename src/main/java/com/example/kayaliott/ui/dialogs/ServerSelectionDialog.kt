package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.utils.RealTimePingUpdater
import com.example.kayaliott.utils.ServerNameMapper

/**
 * Server Selection Dialog with Real-Time Ping Updates
 *
 * Features:
 * - Continuous background ping updates
 * - Visual ping bars with color coding
 * - Live connection status indicators
 * - Auto-ping on dialog open
 * - Cleanup on dismiss
 */
@Composable
fun ServerSelectionDialog(
    servers: List<TestedServerOption>,
    onServerSelected: (server: TestedServerOption, saveAsSplitEan: Boolean) -> Unit,
    onAutoSelect: () -> Unit,
    onTestAgain: () -> Unit,
    onDismiss: () -> Unit,
    rememberChoice: Boolean,
    onRememberChoiceChanged: (Boolean) -> Unit,
    isTesting: Boolean = false,
    initialAutoMode: Boolean = true, // Track if in auto mode
    initialSelectedServer: TestedServerOption? = null // Pre-selected server
) {
    val selectedServerState = remember { mutableStateOf(initialSelectedServer) }
    var selectedServer by selectedServerState
    val autoModeState = remember { mutableStateOf(initialAutoMode) }
    val autoMode by autoModeState
    // Track if we've already auto-selected to prevent switching on every ping update
    val hasAutoSelectedState = remember { mutableStateOf(initialSelectedServer != null) }
    var hasAutoSelected by hasAutoSelectedState

    // Real-time ping updater, recreated only when the server list changes
    val pingUpdater = remember(servers) {
        // Keyed on servers, so a new list builds a fresh updater; the effects below are keyed on
        // the updater, so the old one stops and the new one starts.
        RealTimePingUpdater(servers)
    }

    // Collect real-time updates
    val updatedServers by pingUpdater.serversFlow.collectAsState()

    // Start updating on mount
    LaunchedEffect(pingUpdater) {
        android.util.Log.d("ServerSelectionDialog", "🚀 Starting real-time ping updates")
        pingUpdater.startUpdating()
    }

    // Stop updating on dismiss
    DisposableEffect(pingUpdater) {
        // Stopping here ties the background pinging to the dialog leaving composition, so pings do
        // not keep running after dismissal.
        onDispose {
            android.util.Log.d("ServerSelectionDialog", "🛑 Stopping real-time ping updates")
            pingUpdater.stopUpdating()
        }
    }

    // Group updated servers by base name
    val groupedServers = remember(updatedServers) {
        // Regrouping is keyed on the updated list, so each ping update rebuilds the groups and
        // their sorted ports.
        groupServersByBase(updatedServers)
    }

    // Runs on every recomposition, which happens on each ping update.
    android.util.Log.d("ServerSelectionDialog", "📊 Dialog: ${servers.size} servers, ${groupedServers.size} groups")

    // Auto-select a server only once, not on every ping update
    LaunchedEffect(autoMode, updatedServers) {
        // hasAutoSelected starts true when a server was passed in, so auto mode then keeps that
        // choice instead of replacing it with the best-scoring one.
        if (autoMode && !hasAutoSelected && updatedServers.isNotEmpty()) {
            // Find the best reachable server with lowest ping
            val bestServer = updatedServers
                .filter { it.isReachable }
                .minByOrNull {
                    // Score by priority first, then ping
                    it.priority * 10000L + (it.latencyMs ?: Int.MAX_VALUE)
                }

            if (bestServer != null) {
                // Only reachable servers are considered; if none is reachable the flag stays false
                // and the next ping update tries again.
                selectedServer = bestServer
                hasAutoSelected = true  // Mark that we've auto-selected, don't switch again
                android.util.Log.d("ServerSelectionDialog", "Auto-selected (stable): ${bestServer.serverName} Port ${bestServer.port}")
            }
        }
    }

    // Keep the selected server stable - only refresh its data from the updated list
    LaunchedEffect(updatedServers, selectedServer) {
        if (selectedServer != null && updatedServers.isNotEmpty()) {
            // Find the updated entry for the currently selected server
            val currentServerUpdated = updatedServers.find {
                // Matches by name and port rather than equality, because each ping update produces
                // a new instance with different latency, and equality would lose the selection.
                it.serverName == selectedServer!!.serverName &&
                it.port == selectedServer!!.port
            }

            // Only refresh the same server's info, don't switch to a different server
            if (currentServerUpdated != null && currentServerUpdated != selectedServer) {
                selectedServer = currentServerUpdated
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1A1A1A)
        ) {
            ServerSelectionDialogContent(
                onRememberChoiceChanged = onRememberChoiceChanged,
                rememberChoice = rememberChoice,
                autoMode = autoModeState,
                onServerSelected = onServerSelected,
                onDismiss = onDismiss,
                selectedServer = selectedServerState,
                groupedServers = groupedServers,
                isTesting = isTesting,
                hasAutoSelected = hasAutoSelectedState
            )()
        }
    }
}

/**
 * Group servers by base name (without port number)
 */
fun groupServersByBase(servers: List<TestedServerOption>): List<ServerGroup> {
    // Servers with the same serverName share one card, with one button per port.
    val groupedByName = servers.groupBy { server ->
        // Group by serverName so each server keeps its own group of ports
        server.serverName
    }

    // Name and priority come from the first entry; groupBy keeps the input order, so this is the
    // first entry seen for that name. groupBy never yields an empty group, so first() cannot
    // throw.
    return groupedByName.map { (baseName, portServers) ->
        ServerGroup(
            serverName = baseName,
            maskedName = ServerNameMapper.getCompactMaskedName(baseName, portServers.first().priority),
            priority = portServers.first().priority,
            ports = portServers.sortedBy { it.port }
        )
    }.sortedBy { it.priority }
}

@Composable
fun GroupedServerCard(
    group: ServerGroup,
    selectedServer: TestedServerOption?,
    onPortSelected: (TestedServerOption) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF242424)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Group header: Masked Region Name with compact styling
            Text(
                text = group.maskedName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )

            // Port buttons row - arranged horizontally
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                group.ports.forEach { port ->
                    val isSelected = selectedServer == port
                    PortButton(
                        server = port,
                        isSelected = isSelected,
                        onClick = { onPortSelected(port) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Individual port button with ping information and visual bar
 */
@Composable
private fun PortButton(
    server: TestedServerOption,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val portLetter = ServerNameMapper.getPortLetter(server.port)
    val portDisplay = "Port $portLetter"

    // Determine button background color
    val buttonColor = when {
        // Unreachable wins over selected, so a selected port that goes offline is drawn grey.
        !server.isReachable -> Color(0xFF3A3A3A)
        isSelected -> Color(0xFF4CAF50)
        else -> Color(0xFF2D2D2D)
    }

    val textColor = when {
        !server.isReachable -> Color.Gray
        isSelected -> Color.White
        else -> Color(0xFFB0B0B0)
    }

    val borderWidth = if (isSelected) 2.dp else 1.dp
    val borderColor = if (isSelected) Color(0xFFD4AF37) else Color(0xFF3A3A3A)

    Column(
        modifier = modifier
            .clickable(enabled = server.isReachable, onClick = onClick)
            .background(buttonColor, RoundedCornerShape(8.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Port label with checkmark if selected
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = portDisplay,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            // The checkmark and border follow isSelected even when the port is unreachable.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Selected",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
        }

        // Ping information
        if (server.isReachable && server.latencyMs != null) {
            // Show ping value
            Text(
                text = "${server.latencyMs}ms",
                color = textColor,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium
            )

            // Visual ping bar
            PingBar(latencyMs = server.latencyMs)
        } else {
            // Shown both when the port is unreachable and when a reachable port has no latency
            // yet.
            Text(
                text = "Offline",
                color = Color(0xFFFF6B6B),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Visual ping bar showing latency as a progress indicator
 */
@Composable
private fun PingBar(latencyMs: Int) {
    val maxAllowedPing = 400 // Consider anything over 400ms as bad
    // Example: 100 ms gives 0.25 and 300 ms gives 0.75; anything over 400 ms is clamped to 1.
    val normalizedPing = (latencyMs / maxAllowedPing.toFloat()).coerceIn(0f, 1f)
    // The bar shrinks as latency grows, never below 10% so it stays visible: 100 ms fills 75%, 300
    // ms fills 25%, 500 ms fills 10%.
    val barWidth = (1f - normalizedPing).coerceIn(0.1f, 1f)

    // Color based on latency
    val barColor = when {
        // Checked in ascending order, so each branch covers the range above the previous bound;
        // 400 ms exactly is still amber.
        latencyMs <= 100 -> Color(0xFF4CAF50) // Green: Excellent
        latencyMs <= 200 -> Color(0xFF8BC34A) // Light green: Good
        latencyMs <= 400 -> Color(0xFFFFC107) // Amber: Fair
        else -> Color(0xFFFF6B6B) // Red: Poor
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(Color(0xFF3A3A3A), RoundedCornerShape(2.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(barWidth)
                .fillMaxHeight()
                .background(barColor, RoundedCornerShape(2.dp))
        )
    }
}
