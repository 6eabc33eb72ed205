/*
 * Plays one live channel full screen and lets the viewer switch channels or servers and report
 * problems without leaving the screen. On entry, one effect picks a server and builds the stream
 * URL: first a choice saved for this channel, then the shared current live server, and if neither
 * exists, a fresh server test that opens the selection dialog. A second effect loads the
 * categories and the first category's channels for the quick navigator. The outer when shows a
 * spinner, a generic error view or the player, in that order of priority. Dialogs are drawn after
 * it, so they sit above whichever branch is showing.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.managers.ServerSelectionManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ErrorReportingManager
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.ui.components.QuickNavigatorPanel
import com.example.kayaliott.ui.components.ServerQuickInfoPopup
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import com.example.kayaliott.ui.dialogs.ServerSelectionDialog
import com.example.kayaliott.utils.QuickPingUpdater
import com.example.kayaliott.utils.ServerNameMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live channel player: resolves a stream URL through the global server (falling back to
 * server testing), and overlays quick navigation, server info, analytics and report controls.
 */
@Composable
fun LiveChannelPlayerScreen(
    channelId: Int,
    channelTitle: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keyless remember creates each helper once for the time this screen stays in composition, so
    // recompositions reuse the same ApiService. The navigator loaders below are keyed on it.
    val apiService = remember { ApiService(context) }
    val errorReporter = remember { ErrorReportingManager(context) }
    
    // Server shared across screens
    val globalServerManager = remember { GlobalServerManager.getInstance(context) }
    // Its only use is through fetchTestedServers, which runs on four paths: the entry fallback,
    // the Retry button, the popup's switch button and the dialog's test-again action.
    val routingManager = remember { LiveChannelRoutingManager(context) }  // Used for server testing
    // The entry effect reads its preference for channelId before looking at the global server. A
    // manual pick made with rememberChoice on writes a preference for the channel playing at that
    // time.
    val serverSelectionManager = remember { ServerSelectionManager.getInstance(context) }  // Per-channel remembered choice
    
    // Coroutines launched from click handlers run in this scope, so they are cancelled when the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Starts true so the spinner shows from the first frame. The entry effect sets it false on
    // every exit path, so the when below moves on to the error view, the player or, while a dialog
    // is pending, an empty black box.
    var isLoadingStream by remember { mutableStateOf(true) }
    // Non-null means playback. The player is keyed on this value, so each new URL, from a server
    // pick or a channel switch, builds a fresh player. The ping effect is keyed on it too.
    var workingUrl by remember { mutableStateOf<String?>(null) }
    // Any non-null value switches the screen to the error view. The text itself is never displayed
    // there; only whether it is set matters. Both server dialog handlers clear it so the player
    // branch can show again.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // Server tracking
    var currentServerInfo by remember { mutableStateOf<String?>(null) }
    
    // Server selection dialog
    var showServerDialog by remember { mutableStateOf(false) }
    // Results of the latest server test. The selection dialog is drawn only while this list is
    // non-empty.
    var allTestedServers by remember { mutableStateOf<List<TestedServerOption>>(emptyList()) }
    // Read only when the user picks a server manually or falls back to auto. When it is false, a
    // manual pick still plays but is not persisted, and the auto fallback leaves any stored manual
    // selection in place.
    var rememberChoice by remember { mutableStateOf(true) }  // Default to true for remember choice
    // True while a server test runs, so the dialog can show progress. The popup's switch button
    // checks it so it does not start a second test on top of one already running.
    var isTestingForDialog by remember { mutableStateOf(false) }
    
    // Server mode state - initialized from GlobalServerManager on launch
    var userAutoModePreference by remember { mutableStateOf(true) } // Default: Auto mode
    // The server whose URL is playing now. The entry effect fills it once, and a channel switch
    // prefers it over the global server, so an unsaved manual pick survives channel changes. The
    // server dialog matches it by name and port to preselect a row.
    var lastSelectedServer by remember { mutableStateOf<TestedServerOption?>(null) }
    
    // Quick server popup state
    // Shows popup when video overlay appears with server info and ping
    var showQuickPopup by remember { mutableStateOf(false) }  // Controls popup visibility
    // Held in state so that the popup-closed branch of the ping effect can stop an updater left
    // over from an earlier run.
    var quickPingUpdater by remember { mutableStateOf<QuickPingUpdater?>(null) }  // Running ping updater while the popup is open
    // Last value emitted by the updater. It is not reset when the popup closes, so the popup may
    // briefly show the old value when it reopens, until the next emission.
    var currentQuickPing by remember { mutableStateOf<Int?>(null) }  // Current ping in ms
    
    // Video overlay icon visibility state
    // Tracks when VideoPlayerScreen overlay is visible
    var showIcons by remember { mutableStateOf(true) }
    
    // Quick navigator panel state
    // Auto-shows when overlay appears, auto-hides when overlay disappears
    // User can manually toggle with menu button
    var showQuickNavigator by remember { mutableStateOf(false) }
    
    // Manual close override - blocks auto-show when manually closed
    // Stores timestamp until which auto-show is blocked (3 minutes after manual close)
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) }
    
    // Menu lock state - while locked, overlay visibility doesn't show or hide the navigator
    var isMenuLocked by remember { mutableStateOf(false) }
    
    // Analytics popup and the player's tracker reference to access current metrics
    var showAnalyticsPopup by remember { mutableStateOf(false) }
    // Set by the player through its callback. The analytics popup draws only when this is
    // non-null, and report submission sends whatever it holds, which may be null.
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }
    
    // Report feature state
    val reportManager = remember { ChannelReportManager(context) }
    // Each of these three flags is kept both as a state holder and as a delegated variable. The
    // composable reads and writes the variable, while submitChannelReport receives the holder so
    // it can change the flag from outside this function.
    val showReportDialogState = remember { mutableStateOf(false) }
    var showReportDialog by showReportDialogState
    val isSubmittingReportState = remember { mutableStateOf(false) }
    var isSubmittingReport by isSubmittingReportState
    val showReportResultDialogState = remember { mutableStateOf(false) }
    var showReportResultDialog by showReportResultDialogState
    // The result dialog's title, message, icon and color are plain holders that
    // submitChannelReport fills. The dialog reads them through value when it draws.
    val reportResultTitle = remember { mutableStateOf("") }
    val reportResultMessage = remember { mutableStateOf("") }
    val reportResultIcon = remember { mutableStateOf("") }
    val reportResultColor = remember { mutableStateOf(Color.White) }
    
    // Quick Navigator state
    // Category and channel browsing for quick channel switching
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Channels of the selected category, filled page by page at 100 per request. Selecting a new
    // category empties the list before its first page arrives.
    var channelsInCategory by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // Decides which reply is current: both loaders compare the category they requested against
    // this value when the reply arrives, and drop the reply on a mismatch.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var isLoadingCategories by remember { mutableStateOf(false) }
    // One busy flag covers both first-page and next-page loads. loadMoreChannels refuses to start
    // while it is set.
    var isLoadingChannels by remember { mutableStateOf(false) }
    // Starts at the channelId parameter and follows picks in the navigator. Reports, server picks
    // and the navigator highlight use it, while the entry effect and the server tests keep using
    // the original channelId.
    var currentChannelId by remember { mutableStateOf(channelId) }
    var currentChannelTitle by remember { mutableStateOf(channelTitle) }
    // Last page received for the selected category. A next-page request asks for this value plus
    // one.
    var currentPage by remember { mutableStateOf(1) }
    // Starts true so the first load is allowed. It turns false once a reply shows the last page
    // was reached.
    var hasMoreChannels by remember { mutableStateOf(true) }
    
    // Runs the quick ping updater against the current live server while the popup is shown
    DisposableEffect(workingUrl, showQuickPopup) {
        // Pinging runs only while the popup is open and a stream is playing.
        if (showQuickPopup && workingUrl != null) {
            // Pings whatever getCurrentLiveServer returns at this moment, which is not necessarily
            // lastSelectedServer.
            val globalServer = globalServerManager.getCurrentLiveServer()
            if (globalServer != null) {
                val updater = QuickPingUpdater(globalServer)
                quickPingUpdater = updater
                updater.startUpdating()
                // The collector runs in the screen's coroutine scope, which outlives this effect,
                // so onDispose has to cancel it by hand.
                val job = coroutineScope.launch {
                    updater.pingFlow.collectLatest { ping ->
                        currentQuickPing = ping
                    }
                }
                // Stops both the pinging and the collecting before the next run of the effect or
                // when the screen leaves composition, so runs of this branch never overlap.
                onDispose {
                    updater.stopUpdating()
                    job.cancel()
                    quickPingUpdater = null
                }
            } else {
                // No live server means nothing was started, so there is nothing to release.
                onDispose { }
            }
        } else {
            // Stops an updater still held in state when the effect reruns with the popup closed or
            // no URL.
            quickPingUpdater?.stopUpdating()
            quickPingUpdater = null
            onDispose { }
        }
    }
    
    // Load channels for a category
    val loadChannelsForCategory: (String) -> Unit = remember(apiService) {
        { categoryId: String ->
            isLoadingChannels = true
            // Paging is reset before the request so the reply starts a fresh list. The stale check
            // below relies on the caller having set selectedCategoryId before calling.
            currentPage = 1
            channelsInCategory = emptyList()
            hasMoreChannels = true
            
            // Use getLiveChannels with category filter to get proper stream IDs
            apiService.getLiveChannels(1, 100, categoryId) { result ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A reply for a category the user has since left is dropped
                    if (categoryId != selectedCategoryId) return@post
                    // Cleared only by the reply for the current category. A dropped stale reply
                    // leaves the flag to the newer request, whose own reply clears it. On failure
                    // the list stays empty and only a log line is written.
                    isLoadingChannels = false
                    result.onSuccess { response ->
                        if (response.success) {
                            // Replaces rather than appends, because this is page 1 of a new
                            // selection.
                            channelsInCategory = response.data
                            // This compares the page reset to 1 above against total_pages, before
                            // currentPage takes the response value. For example, with total_pages =
                            // 3 this gives true, so the next load requests page 2.
                            hasMoreChannels = currentPage < response.pagination.total_pages
                            // From here on currentPage follows the server's page number, and
                            // loadMoreChannels adds one to it.
                            currentPage = response.pagination.page
                            android.util.Log.d("LiveChannelPlayer", "v1.15.0: Loaded ${response.data.size} channels from category $categoryId (total: ${response.pagination.total_items})")
                        }
                    }.onFailure { error ->
                        android.util.Log.e("LiveChannelPlayer", "Failed to load channels: ${error.message}")
                    }
                }
            }
        }
    }
    
    // Load more channels (pagination)
    val loadMoreChannels: () -> Unit = remember(apiService) {
        // The label lets the guard return from the lambda itself.
        loadMore@{
            // Refuses to start while any load runs, after the last page, or with no category
            // selected. Repeated calls from the panel therefore send at most one request at a
            // time.
            if (isLoadingChannels || !hasMoreChannels || selectedCategoryId == null) return@loadMore
            
            isLoadingChannels = true
            // For example, after page 1 has loaded, this requests page 2.
            val nextPage = currentPage + 1
            // Captured now so the reply is checked against the category this request was made for,
            // not whatever is selected when it returns.
            val categoryId = selectedCategoryId!!
            
            // Use getLiveChannels with current category filter for pagination
            apiService.getLiveChannels(nextPage, 100, categoryId) { result ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A page of a category the user has since left is dropped
                    if (categoryId != selectedCategoryId) return@post
                    // Cleared before the success check, so a failed page re-enables loading.
                    // hasMoreChannels and currentPage are unchanged, so the same page can be
                    // requested again.
                    isLoadingChannels = false
                    result.onSuccess { response ->
                        if (response.success) {
                            // Appends the new page to what is already shown. For example, if page
                            // 1 gave 100 channels and page 2 gives 40, the list holds 140.
                            channelsInCategory = channelsInCategory + response.data
                            currentPage = response.pagination.page
                            // For example, with total_pages 3, a reply for page 2 leaves this
                            // true, and a reply for page 3 makes it false, after which the guard
                            // blocks further calls.
                            hasMoreChannels = currentPage < response.pagination.total_pages
                            android.util.Log.d("LiveChannelPlayer", "v1.15.0: Loaded more channels (page ${response.pagination.page}/${response.pagination.total_pages})")
                        }
                    }.onFailure { error ->
                        android.util.Log.e("LiveChannelPlayer", "Failed to load more channels: ${error.message}")
                    }
                }
            }
        }
    }
    
    // Load all categories once at screen open
    LaunchedEffect(Unit) {
        // The Unit key never changes, so this runs once when the screen enters composition and not
        // on recomposition.
        isLoadingCategories = true
        // The reply is posted to the main looper so the state writes happen on the main thread,
        // whatever thread the callback runs on.
        apiService.getLiveCategories { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                isLoadingCategories = false
                result.onSuccess { response ->
                    if (response.success) {
                        // On failure or an unsuccessful response the list stays empty, and the
                        // navigator has no categories to show.
                        allCategories = response.categories
                        android.util.Log.d("LiveChannelPlayer", "v1.15.0: Loaded ${response.categories.size} categories")
                        
                        // Auto-load first category's channels to show them immediately
                        if (allCategories.isNotEmpty()) {
                            // The category is selected before loading on purpose, because
                            // loadChannelsForCategory drops any reply whose category differs from
                            // selectedCategoryId.
                            selectedCategoryId = allCategories.first().category_id
                            loadChannelsForCategory(selectedCategoryId!!)
                        }
                    }
                }.onFailure { error ->
                    android.util.Log.e("LiveChannelPlayer", "Failed to load categories: ${error.message}")
                }
            }
        }
    }
    
    // Auto-load stream when screen opens, using the global server
    LaunchedEffect(Unit) {
        // Reads the channelId parameter and runs once per entry into composition. Later channel
        // changes go through the navigator instead of this effect.
        android.util.Log.d("LiveChannelPlayer", "v1.12.0: Loading initial channel $channelId with global server")
        
        // Resets the view state, so the spinner shows and any earlier error or server name is
        // cleared.
        isLoadingStream = true
        errorMessage = null
        currentServerInfo = null
        
        // Everything below is wrapped, so any exception ends in the generic error view and a
        // background report instead of crashing the screen.
        try {
            // STEP 1 - Use the server remembered for this channel, else the global server (fast path)
            val globalServer = serverSelectionManager.getPreference(channelId)?.let { pref ->
                TestedServerOption(pref.serverName, pref.serverId, pref.serverUrl, pref.port, null, true, 1, pref.savedAt)
            } ?: globalServerManager.getCurrentLiveServer()
            
            // A per-channel preference is tried first and turned into a TestedServerOption. The
            // shared current live server is used only when no preference exists. Either source
            // ends this effect below, even when the URL cannot be built.
            if (globalServer != null) {
                android.util.Log.i("LiveChannelPlayer", "✅ Using global server: ${globalServer.serverName} Port ${globalServer.port}")
                
                // Initialize state from manager on launch
                if (lastSelectedServer == null) {
                    // Fills the dialog's starting state once. Auto mode is on exactly when the
                    // global manager holds no saved manual selection.
                    lastSelectedServer = globalServer
                    val savedManualSelection = globalServerManager.getManualSelection()
                    userAutoModePreference = savedManualSelection == null
                    android.util.Log.d("LiveChannelPlayer", "🔧 Initialized state: lastServer=${globalServer.serverName} Port ${globalServer.port}, autoMode=$userAutoModePreference")
                }
                
                // Build live stream URL
                val streamUrl = apiService.buildLiveStreamUrl(
                    globalServer.baseUrl, 
                    globalServer.port, 
                    channelId
                )
                
                // A null URL is treated as a missing login: the spinner ends and the error view
                // shows, and no server testing is attempted.
                if (streamUrl != null) {
                    // The popup shows this masked name, derived from name, port and priority,
                    // rather than the raw server name.
                    val maskedName = ServerNameMapper.getMaskedName(
                        globalServer.serverName, 
                        globalServer.port, 
                        globalServer.priority
                    )
                    currentServerInfo = maskedName
                    workingUrl = streamUrl
                    isLoadingStream = false
                    android.util.Log.d("LiveChannelPlayer", "✅ Stream ready: $streamUrl (using $maskedName)")
                } else {
                    errorMessage = "Authentication required. Please log in."
                    isLoadingStream = false
                }
                return@LaunchedEffect
            }
            
            // STEP 2 - No global server, test servers (fallback)
            android.util.Log.w("LiveChannelPlayer", "⚠️ No global server available, testing now...")
            
            // A missing username becomes empty and stops here, since the server tests take the
            // username as input.
            val username = apiService.getUsername() ?: ""
            if (username.isEmpty()) {
                errorMessage = "Authentication required. Please log in."
                isLoadingStream = false
                return@LaunchedEffect
            }
            
            // Testing runs on the IO dispatcher, and the state writes that follow happen back in
            // the effect's own context.
            val testedServers = withContext(Dispatchers.IO) {
                fetchTestedServers(routingManager, username, channelId)
            }
            
            android.util.Log.d("LiveChannelPlayer", "📊 Fallback test: ${testedServers.size} servers")
            
            // Results are kept even when none are reachable, but the dialog opens only when at
            // least one is.
            allTestedServers = testedServers
            // With the spinner gone, no URL and no error, the when falls to its empty branch, and
            // the server dialog is drawn over the black screen.
            isLoadingStream = false
            
            // Show dialog after fallback testing when any server is reachable
            if (testedServers.isNotEmpty() && testedServers.any { it.isReachable }) {
                showServerDialog = true
            } else {
                errorMessage = "No servers available. Please check your internet connection."
                
                // Report empty server list (non-blocking)
                launch(Dispatchers.IO) {
                    // Launched as a child of this effect's scope on the IO dispatcher, so the view
                    // does not wait for it. Leaving the screen cancels it along with the effect.
                    reportAllServersFailed(errorReporter, channelId, username)
                }
            }
            
        } catch (e: Exception) {
            android.util.Log.e("LiveChannelPlayer", "❌ Exception loading stream: ${e.message}")
            // Any exception from the lookup, URL building or testing lands here. The spinner ends
            // and the error view shows.
            errorMessage = "An error occurred. Please try again."
            isLoadingStream = false
            
            // Report exception (non-blocking)
            launch(Dispatchers.IO) {
                // currentServerInfo holds whatever was set before the exception, or null if the
                // exception came before a server was chosen.
                reportStreamException(errorReporter, e, channelId, apiService, currentServerInfo)
            }
        }
    }
    
    // Children drawn later sit on top: first the when branch, then the report, result and server
    // dialogs.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The order matters. The spinner wins over an error, and an error wins over a playing URL,
        // so setting errorMessage hides the player even while workingUrl is still set.
        when {
            isLoadingStream -> {
                // BLACK screen with spinner - NO other screen beneath
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(64.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                    
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    Text(
                        text = "Loading Stream...",
                        style = MaterialTheme.typography.titleLarge,
                        color = Color.White
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    Text(
                        text = "Preparing playback",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    Text(
                        text = channelTitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            }
            
            // Shows the same wording for every error. Retry runs a fresh server test instead of
            // repeating the entry effect.
            errorMessage != null -> {
                // BLACK screen with simple error message - NO other screen beneath
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Service icon
                    Text(
                        text = "📡",
                        fontSize = 64.sp,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                    
                    Text(
                        text = "Server Temporarily Down",
                        style = MaterialTheme.typography.headlineMedium,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    Text(
                        text = "We're working to restore service.\nPlease try again in a few moments.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color.White.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp
                    )
                    
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // Report Issue button
                    Button(
                        onClick = { showReportDialog = true },
                        modifier = Modifier.fillMaxWidth(0.7f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFD4AF37) // Gold
                        )
                    ) {
                        Text("🚩 Report Channel Issue")
                    }
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    OutlinedButton(
                        onClick = {
                            // Retry with server testing, then offer the server dialog
                            coroutineScope.launch {
                                // Retry does not clear errorMessage. The error view stays until a
                                // server is picked in the dialog, whose handlers clear it. If no
                                // tested server is reachable, nothing else changes.
                                isTestingForDialog = true
                                
                                // The username goes into testing as is, even when empty, with no
                                // login check first.
                                val username = apiService.getUsername() ?: ""
                                val testedServers = withContext(Dispatchers.IO) {
                                    fetchTestedServers(routingManager, username, channelId)
                                }
                                
                                allTestedServers = testedServers
                                isTestingForDialog = false
                                
                                if (testedServers.isNotEmpty() && testedServers.any { it.isReachable }) {
                                    showServerDialog = true
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(0.7f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFD4AF37)
                        )
                    ) {
                        Text("Retry")
                    }
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(0.7f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        Text("Go Back")
                    }
                }
            }
            
            workingUrl != null -> {
                // Video player screen (full size)
                Box(modifier = Modifier.fillMaxSize()) {
                    // Player restarts whenever the stream URL changes
                    key(workingUrl) {
                        // The first callback receives the controller's visibility and drives
                        // showIcons, the navigator and the closing of popups. The second callback
                        // hands over the analytics tracker.
                        VideoPlayerScreen(
                            workingUrl!!,
                            currentChannelTitle,
                            currentChannelId,
                            "live_channel",
                            currentChannelId,
                            showIcons,
                            { controllerVisible ->
                                showIcons = controllerVisible
                                
                                // Auto-manage quick navigator based on overlay visibility,
                                // respecting the manual close override (3-minute block)
                                // Only change when NOT locked
                                if (!isMenuLocked) {
                                    // For example, after a manual close at time T, auto-show is
                                    // blocked until T + 180000 ms. If the overlay appears at T +
                                    // 60000, the navigator stays hidden. If it appears at T +
                                    // 200000, the block has expired, so the navigator shows and
                                    // the block is cleared.
                                    if (controllerVisible) {
                                        // Show navigator when overlay appears (if not manually blocked)
                                        val currentTime = System.currentTimeMillis()
                                        // The null check comes first, so the comparison runs only
                                        // when a block time is set.
                                        val manualCloseExpired = quickNavManualCloseUntil == null || currentTime > quickNavManualCloseUntil!!
                                        
                                        if (manualCloseExpired) {
                                            showQuickNavigator = true
                                            if (quickNavManualCloseUntil != null) {
                                                quickNavManualCloseUntil = null // Clear override after expiry
                                            }
                                        }
                                        // Otherwise: blocked by manual close override
                                    } else {
                                        // Hide navigator when overlay disappears
                                        showQuickNavigator = false
                                    }
                                }
                                
                                // Close popups when overlay hides
                                if (!controllerVisible) {
                                    // Popups close when the overlay hides even while the menu is
                                    // locked, because the lock only affects the navigator.
                                    showQuickPopup = false
                                    showAnalyticsPopup = false
                                }
                            },
                            { tracker ->
                                analyticsTracker = tracker
                            },
                            showQuickNavigator,
                            false,
                            onBack
                        )
                    }
                    
                    // Menu toggle button (top-left), tap to open/close the quick navigator
                    if (showIcons) {
                        IconButton(
                            onClick = {
                                if (showQuickNavigator) {
                                    // A manual close also unlocks the menu, so auto show and hide
                                    // resume once the block expires.
                                    showQuickNavigator = false
                                    isMenuLocked = false
                                    quickNavManualCloseUntil = System.currentTimeMillis() + 180000
                                    android.util.Log.d("LiveChannelPlayer", "v1.15.2: Manual close - unlocked and 3-minute override started")
                                } else {
                                    // A manual open clears any block and returns to auto show and
                                    // hide with the overlay. The lock flag is left as it was.
                                    showQuickNavigator = true
                                    quickNavManualCloseUntil = null
                                    android.util.Log.d("LiveChannelPlayer", "v1.15.2: Manual open - back to auto mode")
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 24.dp, top = 24.dp)
                        ) {
                            Icon(
                                imageVector = if (showQuickNavigator) Icons.Default.Close else Icons.Default.Menu,
                                contentDescription = if (showQuickNavigator) "Close Menu" else "Open Menu",
                                modifier = Modifier.size(32.dp),
                                tint = Color(0xFFD4AF37)
                            )
                        }
                    }
                    
                    // ===== TOP CONTROLS ROW (Server info + Analytics + Report) =====
                    // Visible only when video overlay is visible
                    if (showIcons) {
                        // Click-outside overlay that closes the server popup
                        if (showQuickPopup) {
                            // Drawn before the icon row and the popup, so those stay above it and
                            // remain clickable. A tap anywhere else lands here and closes the
                            // popup, with no ripple shown.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        showQuickPopup = false
                                    }
                            )
                        }
                        
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),  // 16dp spacing between buttons
                            verticalAlignment = Alignment.Top
                        ) {
                            // Server quick info icon
                            Surface(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clickable {
                                        // Toggling only flips visibility. The ping effect reacts
                                        // to this change and starts or stops the updater.
                                        showQuickPopup = !showQuickPopup
                                        android.util.Log.d("LiveChannelPlayer", "v1.14.0: Server popup toggled: $showQuickPopup")
                                    },
                                shape = CircleShape,
                                color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                                tonalElevation = 4.dp
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Language,
                                        contentDescription = "Server Info",
                                        tint = Color(0xFF4CAF50),  // Green icon
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                            
                            // Analytics toggle icon
                            Surface(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clickable {
                                        showAnalyticsPopup = !showAnalyticsPopup
                                        android.util.Log.d("LiveChannelPlayer", "v1.14.0: Analytics popup toggled: $showAnalyticsPopup")
                                    },
                                shape = CircleShape,
                                color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                                tonalElevation = 4.dp
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.BarChart,
                                        contentDescription = "Performance Stats",
                                        tint = Color.White,
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                            
                            // Report icon
                            Surface(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clickable {
                                        // Opens the same dialog as the error view's report button.
                                        showReportDialog = true
                                        android.util.Log.d("LiveChannelPlayer", "v1.14.0: Report dialog opened")
                                    },
                                shape = CircleShape,
                                color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                                tonalElevation = 4.dp
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Flag,
                                        contentDescription = "Report Channel Issue",
                                        tint = Color(0xFFFF4444),  // Red icon
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                        }  // End of top icons Row
                        
                        // Quick Server Info Popup
                        // Shows server name, ping, and a switch server button below the top icons
                        if (currentServerInfo != null) {
                            // Drawn only once a server name is known. Visibility is passed as
                            // isVisible rather than by leaving the call out.
                            ServerQuickInfoPopup(
                                isVisible = showQuickPopup,
                                serverName = currentServerInfo!!,
                                pingMs = currentQuickPing,
                                onSwitchClick = {
                                    // Re-test servers and open the selection dialog
                                    showQuickPopup = false
                                    if (!isTestingForDialog) {
                                        // Tests with forceRefresh set to true. Unlike the entry
                                        // path, this opens the dialog whenever any result exists,
                                        // reachable or not.
                                        coroutineScope.launch {
                                            isTestingForDialog = true
                                            val username = apiService.getUsername() ?: ""
                                            val testedServers = withContext(Dispatchers.IO) {
                                                fetchTestedServers(routingManager, username, channelId, forceRefresh = true)
                                            }
                                            allTestedServers = testedServers
                                            isTestingForDialog = false
                                            if (testedServers.isNotEmpty()) {
                                                showServerDialog = true
                                            }
                                        }
                                    }
                                },
                                onDismiss = {
                                    // Close popup when clicked outside
                                    showQuickPopup = false
                                },
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(top = 64.dp)
                            )
                        }
                        
                        // ===== ANALYTICS POPUP =====
                        // Click-outside overlay that closes the analytics popup
                        if (showAnalyticsPopup) {
                            // Uses the same click-outside pattern as the server popup, drawn
                            // before the analytics panel so the panel stays on top.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        showAnalyticsPopup = false
                                    }
                            )
                        }
                        
                        // Show analytics popup when toggled AND tracker is available
                        if (showAnalyticsPopup && analyticsTracker != null) {
                            // Read into a local once, after the null check in the condition above.
                            val tracker = analyticsTracker!!
                            // collectAsState runs only while this branch is composed, so metrics
                            // are collected only while the popup is open. Each new metrics value
                            // recomposes the rows below.
                            val metricsState by tracker.currentMetrics.collectAsState()
                            
                            // Positioned at top center (below the icons)
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(top = 64.dp)
                                    .widthIn(min = 200.dp, max = 280.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
                                tonalElevation = 8.dp
                            ) {
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Title
                                    Text(
                                        text = "📊 Analytics",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    
                                    Divider(color = Color.White.copy(alpha = 0.2f))
                                    
                                    // Network Speed (Current)
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = "⬇ Speed:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Dividing Kbps by 1000 gives Mbps, shown with two
                                        // decimals. For example, 2500 Kbps shows as 2.50 Mbps.
                                        // String.format uses the device's default locale for the
                                        // decimal separator.
                                        Text(
                                            text = "${String.format("%.2f", metricsState.currentSpeedKbps / 1000.0)} Mbps",
                                            color = Color(0xFFD4AF37),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Network Speed (Average)
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = "📊 Avg Speed:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Uses the same Kbps to Mbps conversion as the current
                                        // speed, applied to the average.
                                        Text(
                                            text = "${String.format("%.2f", metricsState.avgSpeedKbps / 1000.0)} Mbps",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Total Data
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = "📦 Data:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Bytes are divided by a million and shown with one
                                        // decimal. For example, 15,400,000 bytes shows as 15.4 MB.
                                        Text(
                                            text = "${String.format("%.1f", metricsState.bytesDownloaded / 1_000_000.0)} MB",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Buffering Events
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = "⏱️ Buffering:",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 13.sp
                                        )
                                        // Green only at zero events; any buffering turns the count
                                        // red.
                                        Text(
                                            text = "${metricsState.bufferingEvents}x",
                                            color = if (metricsState.bufferingEvents == 0) Color(0xFF4CAF50) else Color(0xFFFF5252),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                    
                    // Quick Navigator Panel
                    // Shows categories and channels for quick navigation
                    if (showQuickNavigator) {
                        // Read during composition, so the panel highlights the channel playing
                        // now.
                        val navCurrentChannelId = currentChannelId
                        
                        // The panel draws last in this Box, so it sits above the player, the icon
                        // row and any click-outside overlay.
                        QuickNavigatorPanel(
                            categories = allCategories,
                            channels = channelsInCategory,
                            currentCategoryId = selectedCategoryId,
                            currentChannelId = navCurrentChannelId,
                            isLoadingChannels = isLoadingChannels,
                            onCategorySelected = { categoryId ->
                                selectedCategoryId = categoryId
                                loadChannelsForCategory(categoryId)
                            },
                            onChannelSelected = { newChannelId, newChannelTitle ->
                                // Update channel state for popup display
                                currentChannelId = newChannelId
                                currentChannelTitle = newChannelTitle
                                
                                // The server playing now (a manual pick may not be saved globally), else the global one
                                val globalServer = lastSelectedServer ?: globalServerManager.getCurrentLiveServer()
                                if (globalServer != null) {
                                    // Build stream URL with current server
                                    val streamUrl = apiService.buildLiveStreamUrl(
                                        globalServer.baseUrl,
                                        globalServer.port,
                                        newChannelId
                                    )
                                    
                                    // Channel switching reuses the current server. If there is
                                    // none or the URL cannot be built, the switch only logs, and
                                    // the title and id above are already updated.
                                    if (streamUrl != null) {
                                        
                                        // Update popup with server info (same server, new stream)
                                        val maskedName = ServerNameMapper.getMaskedName(
                                            globalServer.serverName, 
                                            globalServer.port, 
                                            globalServer.priority
                                        )
                                        // Recomputed for the server actually used to build the new
                                        // URL.
                                        currentServerInfo = maskedName
                                        
                                        // Trigger VideoPlayerScreen recomposition with new stream
                                        workingUrl = streamUrl
                                        // The new URL also restarts the ping effect when the popup
                                        // is open, because that effect is keyed on workingUrl.
                                        android.util.Log.d("LiveChannelPlayer", "v1.15.0: Channel switched to '$newChannelTitle' (ID: $newChannelId)")
                                    } else {
                                        android.util.Log.e("LiveChannelPlayer", "Failed to build stream URL for channel $newChannelId")
                                    }
                                } else {
                                    android.util.Log.w("LiveChannelPlayer", "No server available for channel switch")
                                }
                            },
                            onLoadMoreChannels = loadMoreChannels,
                            hasMoreChannels = hasMoreChannels,
                            isLocked = isMenuLocked,
                            onLockToggle = {
                                isMenuLocked = !isMenuLocked
                                android.util.Log.d("LiveChannelPlayer", "v1.15.2: Menu lock toggled: $isMenuLocked")
                            },
                            modifier = Modifier.align(Alignment.CenterStart)
                        )
                    }
                }
            }
            
            else -> { }
        }
        
        // Report Channel Issue Dialog
        if (showReportDialog) {
            // Read on every recomposition while the dialog is open, so the count reflects reports
            // sent since it opened. A null username is passed as an empty string.
            val username = apiService.getUsername()  // Get current username
            val remainingReports = reportManager.getRemainingReportsThisHour(username ?: "")
            
            ReportSelectionDialog(
                channelName = currentChannelTitle,
                remainingReports = remainingReports,
                onReportTypeSelected = { reportType ->
                    coroutineScope.launch {
                        // Set before the call so the dialog's isLoading shows progress. The
                        // holders are passed along so submitChannelReport can update the flags and
                        // the result fields.
                        isSubmittingReport = true
                        // Sends the report with the current server and analytics, then shows
                        // the outcome in the result dialog.
                        submitChannelReport(
                            reportManager, reportType, globalServerManager, currentChannelId, currentChannelTitle,
                            analyticsTracker, workingUrl, isSubmittingReportState, showReportDialogState,
                            reportResultTitle, reportResultMessage, reportResultIcon, reportResultColor, showReportResultDialogState
                        )
                    }
                },
                onDismiss = {
                    showReportDialog = false
                },
                isLoading = isSubmittingReport
            )
        }
        
        // Report Result Dialog (Success or Error)
        if (showReportResultDialog) {
            // Reads the values stored in the four result holders at the moment it draws.
            ReportResultDialog(
                title = reportResultTitle.value,
                message = reportResultMessage.value,
                icon = reportResultIcon.value,
                color = reportResultColor.value,
                onDismiss = {
                    showReportResultDialog = false
                }
            )
        }
        
        // Server Selection Dialog
        if (showServerDialog && allTestedServers.isNotEmpty()) {
            // Find which server is currently playing from allTestedServers
            val currentServer = lastSelectedServer?.let { lastServer ->
                allTestedServers.find { 
                    // Matched by name and port because lastSelectedServer may be a separate
                    // object, for example one built from a saved preference. The dialog then
                    // preselects the matching entry from the fresh test list; with no match,
                    // nothing is preselected.
                    it.serverName == lastServer.serverName && it.port == lastServer.port 
                }
            }
            
            // Drawn after the when, so it also covers the error view or the empty black screen
            // left by the entry fallback.
            ServerSelectionDialog(
                servers = allTestedServers,
                initialAutoMode = userAutoModePreference,
                initialSelectedServer = currentServer,
                onServerSelected = { server, autoModeEnabled ->
                    errorMessage = null
                    
                    // Build stream URL first before updating UI
                    val streamUrl = apiService.buildLiveStreamUrl(
                        server.baseUrl, 
                        server.port, 
                        currentChannelId
                    )
                    
                    userAutoModePreference = autoModeEnabled
                    
                    if (streamUrl != null) {
                        // Recorded only once a URL was built, so a failed build leaves the
                        // previous server in use for channel switching. The auto-mode preference
                        // above is updated either way.
                        lastSelectedServer = server
                        
                        // Auto mode clears the saved manual choice whatever rememberChoice says. A
                        // manual pick is persisted only when rememberChoice is on; otherwise it
                        // lasts through lastSelectedServer for this screen only.
                        if (autoModeEnabled) {
                            // Auto mode enabled - clear manual selection
                            globalServerManager.clearManualSelection()
                            android.util.Log.i("LiveChannelPlayer", "💾 Auto mode enabled - manual selection cleared from global manager")
                        } else if (rememberChoice) {
                            // Manual mode - persist the choice, globally and for this channel
                            globalServerManager.setManualSelection(server)
                            // Saved under currentChannelId, so the next entry into this channel
                            // uses it before the global server.
                            serverSelectionManager.savePreference(currentChannelId, server)
                            android.util.Log.i("LiveChannelPlayer", "💾 Server selection saved to global manager: ${server.serverName} Port ${server.port}")
                        }
                        
                        // Create masked name
                        val maskedName = ServerNameMapper.getMaskedName(
                            server.serverName, 
                            server.port, 
                            server.priority
                        )
                        
                        // Update workingUrl FIRST - this triggers VideoPlayerScreen to recompose
                        workingUrl = streamUrl
                        
                        // Then update other states
                        currentServerInfo = maskedName
                        // errorMessage was cleared at the start of this handler, so closing the
                        // dialog lets the when show the player.
                        showServerDialog = false
                        
                        android.util.Log.i("LiveChannelPlayer", "✅ User selected server: ${server.serverName} Port ${server.port}")
                        android.util.Log.i("LiveChannelPlayer", "🎬 Auto mode: ${if (autoModeEnabled) "ON" else "OFF"}")
                    } else {
                        // Failed to build URL (missing credentials)
                        errorMessage = "Authentication required. Please refresh and try again."
                        // The dialog stays open with errorMessage set, so the error view now sits
                        // behind it.
                        android.util.Log.e("LiveChannelPlayer", "Failed to build stream URL for server: ${server.serverName}")
                    }
                },
                onAutoSelect = {
                    // Fall back to auto mode with the first reachable tested server
                    errorMessage = null
                    
                    if (rememberChoice) {
                        // Unlike onServerSelected, the auto fallback clears the manual selection
                        // only when rememberChoice is on.
                        globalServerManager.clearManualSelection()
                    }
                    userAutoModePreference = true
                    
                    val workingServer = allTestedServers.firstOrNull { it.isReachable }
                    
                    if (workingServer != null) {
                        // Takes the first reachable server in the test list's order. It becomes
                        // both this screen's server and the global auto route before the URL is
                        // built, so a failed build still leaves it as the global route.
                        lastSelectedServer = workingServer
                        
                        // Set as global server
                        globalServerManager.setAutoSelectedRoute(workingServer)
                        
                        // Build stream URL
                        val streamUrl = apiService.buildLiveStreamUrl(
                            workingServer.baseUrl,
                            workingServer.port,
                            currentChannelId
                        )
                        
                        if (streamUrl != null) {
                            // Create masked name
                            val maskedName = ServerNameMapper.getMaskedName(
                                workingServer.serverName,
                                workingServer.port,
                                workingServer.priority
                            )
                            
                            // Update workingUrl FIRST - triggers VideoPlayerScreen recomposition
                            workingUrl = streamUrl
                            // Unlike the manual path, the URL is built from the server just
                            // chosen, so the popup and the stream agree.
                            currentServerInfo = maskedName
                            showServerDialog = false
                            
                            android.util.Log.i("LiveChannelPlayer", "⚡ Auto-maximize: Using server ${workingServer.serverName}")
                        } else {
                            errorMessage = "Authentication required. Please refresh and try again."
                            android.util.Log.e("LiveChannelPlayer", "Failed to build stream URL for auto-maximized server")
                        }
                    } else {
                        // No reachable server: the dialog closes and the error view shows.
                        errorMessage = "No servers available"
                        showServerDialog = false
                    }
                },
                onTestAgain = {
                    android.util.Log.d("LiveChannelPlayer", "🔄 Force refresh initiated")
                    
                    // Re-run server tests in background
                    coroutineScope.launch {
                        // The busy flag is cleared in finally, so the dialog leaves its testing
                        // state even when the test throws.
                        isTestingForDialog = true
                        
                        try {
                            val username = apiService.getUsername() ?: ""
                            val testedServers = fetchTestedServers(routingManager, username, channelId, forceRefresh = true)
                            
                            // Only the list is replaced. The dialog stays open and the playing
                            // stream is unchanged until the user picks a server.
                            allTestedServers = testedServers
                            
                            android.util.Log.d("LiveChannelPlayer", "✅ Test complete: ${testedServers.count { it.isReachable }}/${testedServers.size} reachable")
                        } catch (e: Exception) {
                            android.util.Log.e("LiveChannelPlayer", "Force refresh error: ${e.message}")
                        } finally {
                            isTestingForDialog = false
                        }
                    }
                },
                onDismiss = {
                    // Just close dialog - keep current video playing
                    android.util.Log.d("LiveChannelPlayer", "Dialog dismissed (back button)")
                    showServerDialog = false
                },
                rememberChoice = rememberChoice,
                onRememberChoiceChanged = { rememberChoice = it },
                isTesting = isTestingForDialog
            )
        }
    }
}
