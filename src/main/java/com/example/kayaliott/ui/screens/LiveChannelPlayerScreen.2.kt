package com.example.kayaliott.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.utils.QuickPingUpdater
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun LiveChannelPlayerScreen(initialStreamId: Int, title: String) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val globalServerManager = remember { GlobalServerManager.getInstance(context) }

    var isLoadingStream by remember { mutableStateOf(false) }
    var workingUrl by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var currentServerInfo by remember { mutableStateOf<String?>(null) }

    // Server selection dialog
    var showServerDialog by remember { mutableStateOf(false) }
    var allTestedServers by remember { mutableStateOf<List<TestedServerOption>>(emptyList()) }
    var rememberChoice by remember { mutableStateOf(false) } // Separate checkbox for auto-select preference
    var isTestingForDialog by remember { mutableStateOf(false) } // Testing state for dialog
    var userAutoModePreference by remember { mutableStateOf(false) }
    var lastSelectedServer by remember { mutableStateOf<TestedServerOption?>(null) }

    // Popup ping
    var showQuickPopup by remember { mutableStateOf(false) }
    var quickPingUpdater by remember { mutableStateOf<QuickPingUpdater?>(null) }
    var currentQuickPing by remember { mutableStateOf<Int?>(null) }
    var showIcons by remember { mutableStateOf(false) }

    // Quick navigator state for controls
    var showQuickNavigator by remember { mutableStateOf(false) }
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) }

    // Lock menu state to hide controls
    var isMenuLocked by remember { mutableStateOf(false) }

    var showAnalyticsPopup by remember { mutableStateOf(false) }
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }

    // Report channel state
    var showReportDialog by remember { mutableStateOf(false) }
    var isSubmittingReport by remember { mutableStateOf(false) }
    var showReportResultDialog by remember { mutableStateOf(false) }
    var reportResultTitle by remember { mutableStateOf("") }
    var reportResultMessage by remember { mutableStateOf("") }
    var reportResultIcon by remember { mutableStateOf("") }
    var reportResultColor by remember { mutableStateOf(Color.Green) }

    // Categories and channels
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var channelsInCategory by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var isLoadingCategories by remember { mutableStateOf(false) }
    var isLoadingChannels by remember { mutableStateOf(false) }
    var currentChannelId by remember { mutableStateOf(initialStreamId) }
    var currentChannelTitle by remember { mutableStateOf(title) }
    var currentPage by remember { mutableStateOf(0) }
    var hasMoreChannels by remember { mutableStateOf(true) }

    // Runs the quick ping updater against the current live server while the popup is shown
    DisposableEffect(workingUrl, showQuickPopup) {
        // Polling only happens while the popup is open and a stream URL has been resolved; a null
        // URL means no stream is playing yet.
        if (showQuickPopup && workingUrl != null) {
            // The server is read once per effect run, so a later change to the current live server
            // is not picked up until a key changes.
            val globalServer = globalServerManager.currentLiveServer
            if (globalServer != null) {
                val updater = QuickPingUpdater(globalServer)
                quickPingUpdater = updater
                updater.startUpdating()
                // Launched in the composition scope rather than the effect, so the job has to be
                // cancelled explicitly on dispose.
                val job = coroutineScope.launch {
                    // collectLatest drops a pending update when a newer ping arrives, so only the
                    // latest value reaches the state.
                    updater.currentPing.collectLatest { ping ->
                        currentQuickPing = ping
                    }
                }
                // Updates stop before the collector is cancelled, then the state reference is
                // cleared so the else branch cannot stop this updater a second time.
                onDispose {
                    updater.stopUpdating()
                    job.cancel()
                    quickPingUpdater = null
                }
            } else {
                // An onDispose block is required on every path, even when there is nothing to
                // clean up.
                onDispose { }
            }
        } else {
            // Stops any updater still held in state when the popup closes or the URL goes null.
            quickPingUpdater?.stopUpdating()
            quickPingUpdater = null
            onDispose { }
        }
    }
}
