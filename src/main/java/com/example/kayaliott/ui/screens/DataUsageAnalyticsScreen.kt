/*
 * Shows stored viewing analytics for one of three periods. The period chips call selectPeriod,
 * which reloads both the stats and the session list from AnalyticsStorage, so the summary card and
 * the list below describe the same period. All screen state lives in remembered MutableState
 * holders, and the clear dialog's confirm button is handed those holders so it can write them. The
 * helpers at the end format each session row's duration, score face and content type.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.StreamingSession

/** The periods AnalyticsStorage sums, by the label its stats carry. */
private val PERIODS = listOf("Today", "This Week", "This Month")

/**
 * Data used and time watched for the chosen period (today, this week, this month), and the
 * sessions of that period; Clear All empties them after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataUsageAnalyticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the same storage object serves every recomposition of this screen.
    val storage = remember { AnalyticsStorage(context) }
    // Starts on "Today", which matches the daily loads on the next two lines. If these disagree,
    // the selected chip does not match the data shown.
    val selectedPeriod = remember { mutableStateOf(PERIODS[0]) }
    // Read once, on first composition. Later changes in storage appear only when a period is
    // picked again.
    val dailyStats = remember { mutableStateOf(storage.calculateDailyUsage()) }
    val sessions = remember { mutableStateOf(storage.getTodaySessions()) }
    val showClearDialog = remember { mutableStateOf(false) }

    // Any label other than "This Week" or "This Month" takes the daily branch, so "Today" loads
    // calculateDailyUsage and getTodaySessions. The label is stored first, so the chip and the
    // data change in the same recomposition.
    fun selectPeriod(period: String) {
        selectedPeriod.value = period
        when (period) {
            "This Week" -> { dailyStats.value = storage.calculateWeeklyUsage(); sessions.value = storage.getWeeklySessions() }
            "This Month" -> { dailyStats.value = storage.calculateMonthlyUsage(); sessions.value = storage.getMonthlySessions() }
            else -> { dailyStats.value = storage.calculateDailyUsage(); sessions.value = storage.getTodaySessions() }
        }
    }

    // The top bar's Clear action only raises showClearDialog. Nothing is removed until the dialog
    // is confirmed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Data Usage") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = { TextButton(onClick = { showClearDialog.value = true }) { Text("Clear") } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Chips, summary card and session count form one list item, so they scroll away
            // together above the rows.
            item {
                Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chip labels come from PERIODS and must equal the strings matched in
                    // selectPeriod's when.
                    PERIODS.forEach { period ->
                        FilterChip(selected = selectedPeriod.value == period, onClick = { selectPeriod(period) }, label = { Text(period) })
                    }
                }
                Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // The holders themselves are passed, not their values, so the summary reads
                    // whatever they hold at each recomposition.
                    DataUsageSummary(selectedPeriod, dailyStats)
                }
                // With no sessions this reads "Sessions (0)" and no rows follow.
                Text("Sessions (${sessions.value.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // One SessionRow per session, in the order the storage call returned them.
            items(sessions.value) { session -> SessionRow(session) }
        }
    }

    // Drawn after the Scaffold so it appears over it. Outside taps and Cancel both just lower the
    // flag.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("Clear all sessions?") },
            text = { Text("Every stored viewing session will be deleted.") },
            confirmButton = { ClearSessionsButton(storage, sessions, dailyStats, showClearDialog) },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/**
 * The duration shown is endTime minus startTime, formatted by formatDuration.
 */
@Composable
private fun SessionRow(session: StreamingSession) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(session.contentName, fontWeight = FontWeight.Medium)
        // Joins type label, size, duration, score face and score, e.g. "🎬 Movies · … · 2m 5s · 🙂
        // 75/100".
        Text(
            "${getContentTypeLabel(session.contentType)} · ${formatBytes(session.totalBytes)} · " +
                "${formatDuration(session.endTime - session.startTime)} · ${getExperienceIcon(session.experienceScore)} ${session.experienceScore}/100",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** One figure of the summary: its icon, value and label. */
@Composable
internal fun StatColumn(label: String, value: String, icon: String) {
    // Stacked and centred: the icon at 20sp, the value in bold, the label at 12sp.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 20.sp)
        Text(value, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 12.sp)
    }
}

/** A duration in milliseconds as hours and minutes, minutes and seconds, or seconds. */
internal fun formatDuration(durationMs: Long): String {
    // Integer division truncates, so 1999 ms becomes 1 s.
    val totalSeconds = durationMs / 1000
    val hours = totalSeconds / 3600
    // Minutes within the hour: 3,725,000 ms → 3725 s → 1 h, 3725 % 3600 = 125 → 2 m, 5 s.
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return when {
        // Seconds are dropped once hours show, so 3725 s prints "1h 2m".
        hours > 0 -> "${hours}h ${minutes}m"
        // 125 s prints "2m 5s". Anything under 60 s, e.g. 59,999 ms, falls through to "59s".
        minutes > 0 -> "${minutes}m ${seconds}s"
        else -> "${seconds}s"
    }
}

/** A face for an experience score out of 100. */
internal fun getExperienceIcon(score: Int): String = when {
    // Checked from the top, so the first match wins: 90 and above (including over 100) → 😃, 70–89
    // → 🙂, 50–69 → 😐, below 50 → 😞.
    score >= 90 -> "😃"
    score >= 70 -> "🙂"
    score >= 50 -> "😐"
    else -> "😞"
}

/** A label for a session's content type. */
internal fun getContentTypeLabel(contentType: String): String = when (contentType) {
    "movie" -> "🎬 Movies"
    "live_channel" -> "📺 Live TV"
    "series" -> "📽️ Series"
    else -> contentType
}

