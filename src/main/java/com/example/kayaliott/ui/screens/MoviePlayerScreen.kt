/*
 * Shows a full-screen movie player whose stream URL is built from the movie id, with controls
 * layered over it: a menu button, a gauge that opens a live metrics card, and a side panel for
 * picking another movie by category. All state lives in remembered values of this one composable,
 * and two start-up effects run once each: one fetches the category list and then page 1 of the
 * first category, the other builds the first stream URL. Every network reply is posted to the main
 * looper before it touches state, and replies for a category that is no longer selected are
 * dropped. The player's controller-visibility callback drives the icons, the panel and the popup,
 * subject to a lock flag and a timed manual close. Switching movies only replaces the URL, which
 * recreates the player through a key.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.Canvas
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem

/**
 * Movie Player Screen with QuickNavigatorPanel
 * Displays movie player in full-screen mode with an app icons overlay
 */
@Composable
fun MoviePlayerScreen(
    movieId: Int,
    movieTitle: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so that one ApiService is built for this screen and kept across recompositions;
    // the start-up effects, both loaders and the panel's switch callback all use it.
    val apiService = remember { ApiService(context) }
    val coroutineScope = rememberCoroutineScope()
    
    // Starts true so the first frame shows the spinner before the stream effect runs. Only that
    // start-up effect ever changes it, so later movie switches go straight to the new player
    // without passing through this branch.
    var isLoadingStream by remember { mutableStateOf(true) }
    // Null until the start-up effect builds a URL. Each later write from a movie switch changes
    // the key around the player and so rebuilds it.
    var workingUrl by remember { mutableStateOf<String?>(null) }
    // Set only when building the first URL throws. Once isLoadingStream is false, a non-null value
    // here makes the error column take precedence over the player.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // App icons visibility state (shared between icons and QuickNavigator)
    var showIcons by remember { mutableStateOf(true) }
    // Written by the controller callback and by the menu button. While it is true, the panel is
    // drawn and the player receives it as disableControllerAutoHide.
    var showQuickNavigator by remember { mutableStateOf(false) }  // Quick Navigator visibility
    
    // Manual override system (3-minute time-based)
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) }  // Null = auto mode, Time = manual mode expires at this timestamp
    // While this is true, the controller callback leaves showQuickNavigator untouched, so the
    // panel neither opens nor closes with the controller. The panel's lock toggle flips it, and a
    // manual close from the menu button clears it.
    var isMenuLocked by remember { mutableStateOf(false) }  // Prevent auto-hide when interacting
    
    // Analytics popup state - shows metrics when gauge icon tapped
    var showAnalyticsPopup by remember { mutableStateOf(false) }
    // Filled once the player hands over its tracker. Until then the popup stays hidden even if the
    // gauge is tapped; only the tap-outside layer appears.
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }
    
    // State for QuickNavigatorPanel
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Holds every page loaded so far for the selected category, in page order. A category change
    // replaces the list, and each further page is appended to it.
    var moviesInCategory by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // Both loaders compare each reply's category against this value to drop stale replies. It
    // stays null until categories arrive, which keeps loadMoreMovies idle.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    var isLoadingCategories by remember { mutableStateOf(false) }
    // One busy flag shared by first-page and next-page loads. loadMoreMovies refuses to start
    // while it is true, but a category change starts a new request regardless.
    var isLoadingMovies by remember { mutableStateOf(false) }
    
    // Pagination state for lazy loading
    var currentPage by remember { mutableStateOf(1) }
    // Cleared when a next page comes back empty, unsuccessful or failed. It starts true so the
    // first scroll to the end can ask for page 2.
    var hasMoreMovies by remember { mutableStateOf(true) }
    
    // Track currently playing movie - Updates when user switches
    var currentMovieId by remember { mutableStateOf(movieId) }
    // Unlike the parameters, these follow the movie chosen in the panel. They supply the player's
    // title, content id and stream id, and the panel's highlighted entry.
    var currentMovieTitle by remember { mutableStateOf(movieTitle) }
    
    // Load movies for category with pagination
    fun loadMoviesForCategory(categoryId: String) {
        // Marking the screen busy first stops loadMoreMovies from asking for page 2 while page 1
        // of this category is still on its way.
        isLoadingMovies = true
        // Page numbering restarts for every category. currentPage only moves forward after a
        // successful, non-empty next page.
        currentPage = 1
        
        // The reply is posted to the main looper, so all state writes happen on the main thread
        // whatever thread the callback arrives on.
        apiService.getMovies(
            page = 1,
            categoryId = categoryId
        ) { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // A reply for a category the user has since left is dropped
                if (categoryId != selectedCategoryId) return@post
                // Reached only while this category is still selected, so the busy flag always
                // belongs to the newest request. A dropped reply leaves the flag for the newer
                // load to clear.
                isLoadingMovies = false
                result.onSuccess { response ->
                    if (response.success) {
                        // Replaces the list outright rather than appending, so movies from two
                        // categories are never mixed.
                        moviesInCategory = response.data
                        // An empty first page means there is nothing to page through, so the panel
                        // is told there is no more.
                        hasMoreMovies = response.data.isNotEmpty()
                        android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.data.size} movies for category $categoryId (page 1)")
                    }
                }.onFailure { e ->
                    android.util.Log.e("MoviePlayerScreen", "Failed to load movies: ${e.message}")
                }
            }
        }
    }
    
    // Load more movies when user scrolls to end
    fun loadMoreMovies() {
        // Each guard matters: with no category there is nothing to page, a load in flight would
        // fetch the same page twice, and a false hasMoreMovies means the last attempt came back
        // empty or failed.
        if (selectedCategoryId != null && !isLoadingMovies && hasMoreMovies) {
            isLoadingMovies = true
            // Example: after page 1 has loaded, currentPage is 1, so this asks for page 2.
            // currentPage moves to 2 only once that page arrives with items.
            val nextPage = currentPage + 1
            // Captured now so the stale check can tell whether the user moved to another category
            // while this page was in flight.
            val categoryId = selectedCategoryId!!
            
            apiService.getMovies(
                page = nextPage,
                categoryId = categoryId
            ) { result ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A page of a category the user has since left is dropped
                    if (categoryId != selectedCategoryId) return@post
                    // Reached only when the category is unchanged. A dropped page leaves the busy
                    // flag for the new category's request to clear.
                    isLoadingMovies = false
                    result.onSuccess { response ->
                        if (response.success && response.data.isNotEmpty()) {
                            // Append new movies to existing list
                            moviesInCategory = moviesInCategory + response.data
                            // Advanced only on success, so a failed or empty page leaves
                            // currentPage at the last page actually shown.
                            currentPage = nextPage
                            hasMoreMovies = response.data.isNotEmpty()
                            android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.data.size} more movies (page $nextPage)")
                        } else {
                            // An unsuccessful reply or an empty page ends paging for this category
                            // until a first-page load sets the flag again.
                            hasMoreMovies = false
                            android.util.Log.d("MoviePlayerScreen", "v1.16.0: No more movies to load (page $nextPage)")
                        }
                    }.onFailure { e ->
                        android.util.Log.e("MoviePlayerScreen", "Failed to load more movies: ${e.message}")
                        // A failure also stops paging, so loadMoreMovies does nothing more for
                        // this category until a first-page load succeeds.
                        hasMoreMovies = false
                    }
                }
            }
        }
    }
    
    // Load all categories on mount
    LaunchedEffect(Unit) {
        // Keyed on Unit, so categories are fetched once each time this screen enters composition,
        // not on recomposition or on a movie switch.
        isLoadingCategories = true
        apiService.getMovieCategories { result ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // Cleared before the result is inspected, so success and failure both end the
                // loading state.
                isLoadingCategories = false
                result.onSuccess { response ->
                    if (response.success) {
                        allCategories = response.categories
                        android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loaded ${response.categories.size} categories")
                        // Auto-load movies for first category
                        if (allCategories.isNotEmpty()) {
                            // Only the first category is loaded automatically, so the panel has
                            // movies to show before the user picks anything. The stored id is what
                            // the stale checks in both loaders compare against.
                            selectedCategoryId = allCategories.first().category_id
                            loadMoviesForCategory(selectedCategoryId!!)
                        }
                    }
                }.onFailure { e ->
                    android.util.Log.e("MoviePlayerScreen", "Failed to load categories: ${e.message}")
                }
            }
        }
    }
    
    // Also keyed on Unit. getMovieStreamUrl returns the URL directly with no callback, so the
    // spinner gives way to the player as soon as this effect runs.
    LaunchedEffect(Unit) {
        android.util.Log.d("MoviePlayerScreen", "v1.16.0: Loading movie $movieId")
        isLoadingStream = true
        errorMessage = null
        
        try {
            // Build the stream URL directly
            val url = apiService.getMovieStreamUrl(movieId, "mp4")
            // The URL is stored before the loading flag drops, so on success the when below never
            // sees a finished load without a URL.
            workingUrl = url
            isLoadingStream = false
            
            android.util.Log.d("MoviePlayerScreen", "✅ Stream ready: $url")
            
        } catch (e: Exception) {
            android.util.Log.e("MoviePlayerScreen", "❌ Exception loading stream: ${e.message}")
            // The user sees a fixed message, and the exception text goes only to the log.
            errorMessage = "An error occurred. Please try again."
            // Clearing the loading flag is what lets the error branch below take over.
            isLoadingStream = false
        }
    }
    
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Branches are tried in order: loading, then error, then player. If none of them holds,
        // the box stays plain black.
        when {
            isLoadingStream -> {
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(64.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text("Loading Movie...", style = MaterialTheme.typography.titleLarge, color = Color.White)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Preparing playback", style = MaterialTheme.typography.bodyMedium, color = Color.Gray)
                    Spacer(modifier = Modifier.height(16.dp))
                    // Uses the title parameter. This branch only appears during the first load,
                    // before any switch can happen.
                    Text(movieTitle, style = MaterialTheme.typography.bodySmall, color = Color.Gray, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
                }
            }
            
            errorMessage != null -> {
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.Black).padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("📽️", fontSize = 64.sp, modifier = Modifier.padding(bottom = 16.dp))
                    Text("Error Loading Movie", style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(errorMessage ?: "Unknown error occurred", style = MaterialTheme.typography.bodyLarge, color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center, lineHeight = 24.sp)
                    Spacer(modifier = Modifier.height(24.dp))
                    // The button leaves the screen through onBack, and the close icon is its only
                    // content.
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(0.7f), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) {
                        Icon(Icons.Default.Close, contentDescription = "Back", tint = Color.White)
                    }
                }
            }
            
            workingUrl != null -> {
                // Video player - fullscreen background
                Box(modifier = Modifier.fillMaxSize()) {
                    // Recreate the player whenever the stream URL changes
                    key(workingUrl) {
                        // The enclosing key rebuilds this player whenever workingUrl changes,
                        // which is how a movie switch restarts playback. Any other argument change
                        // reaches the same player instance.
                        VideoPlayerScreen(
                            streamUrl = workingUrl!!,
                            movieTitle = currentMovieTitle,
                            contentId = currentMovieId,
                            contentType = "movie",  // Movie player
                            streamId = currentMovieId,
                            showIconsOverride = showIcons,  // Control app icons visibility
                            onControllerVisibilityChange = { visible ->
                                showIcons = visible
                                
                                // Quick Navigator with 3-minute time-based manual override
                                if (!isMenuLocked) {
                                    // Opening follows the manual override. With no close time set
                                    // the panel opens; past the close time it opens and the
                                    // override ends; before that time the panel stays shut.
                                    if (visible) {
                                        // Icons showing - check manual override
                                        val currentTime = System.currentTimeMillis()
                                        // Example: a manual close at t=1,000,000 ms sets the limit
                                        // to 1,180,000. A controller show at 1,100,000 keeps the
                                        // panel shut, and one at 1,200,000 opens it and clears the
                                        // limit. At exactly the limit the panel stays shut,
                                        // because the test is strictly greater-than.
                                        if (quickNavManualCloseUntil == null) {
                                            // Auto mode - show Quick Navigator
                                            showQuickNavigator = true
                                        } else if (currentTime > quickNavManualCloseUntil!!) {
                                            // Manual override expired - back to auto mode
                                            showQuickNavigator = true
                                            // Back in auto mode, later controller shows open the
                                            // panel without checking the time again.
                                            quickNavManualCloseUntil = null
                                        }
                                        // else: currentTime < quickNavManualCloseUntil - keep closed (manual mode active)
                                    } else {
                                        // Icons hiding - hide Quick Navigator
                                        showQuickNavigator = false
                                    }
                                }
                                
                                // Close analytics popup when icons hide
                                if (!visible) {
                                    // Runs even while the menu is locked, so a hidden controller
                                    // always takes the metrics popup with it; the icons, gauge
                                    // included, hide at the same moment.
                                    showAnalyticsPopup = false
                                }
                            },
                            onAnalyticsTrackerReady = { tracker ->
                                analyticsTracker = tracker
                            },
                            disableControllerAutoHide = showQuickNavigator,  // Pass QuickNav state
                            enableResumeFeature = true,  // Movie player
                            onBack = onBack
                        )
                    }
                    
                    // App icons overlay
                    if (showIcons) {
                        // Menu toggle button (top-left)
                        IconButton(
                            onClick = { 
                                if (showQuickNavigator) {
                                    // Closing menu manually - set 3-minute override
                                    showQuickNavigator = false
                                    // A manual close also releases the lock, so the controller
                                    // callback resumes control immediately.
                                    isMenuLocked = false
                                    // 3 * 60 * 1000 = 180,000 ms after the tap. Until then, a
                                    // controller show will not reopen the panel.
                                    quickNavManualCloseUntil = System.currentTimeMillis() + (3 * 60 * 1000)  // 3 minutes
                                    android.util.Log.d("MoviePlayerScreen", "v1.16.0: Manual close - 3-minute override")
                                } else {
                                    // Opening menu manually - clear override, back to auto mode
                                    showQuickNavigator = true
                                    // Opening by hand drops any pending close time, so the panel
                                    // goes back to following the controller. The lock state is
                                    // left as it was.
                                    quickNavManualCloseUntil = null
                                    android.util.Log.d("MoviePlayerScreen", "v1.16.0: Manual open - back to auto mode")
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 24.dp, top = 24.dp)
                        ) {
                            // The icon and its description follow the panel state: a close icon
                            // while the panel is open, a menu icon while it is shut.
                            Icon(
                                imageVector = if (showQuickNavigator) Icons.Default.Close else Icons.Default.Menu,
                                contentDescription = if (showQuickNavigator) "Close Menu" else "Open Menu",
                                modifier = Modifier.size(32.dp),
                                tint = Color(0xFFD4AF37)  // Gold color
                            )
                        }
                        
                        // Analytics gauge icon (top-center)
                        // Tap-outside-to-close overlay
                        if (showAnalyticsPopup) {
                            // This full-size layer is drawn after the menu button but before the
                            // gauge, the popup and the panel, so those stay above it and take
                            // their own taps. A tap anywhere else, the menu button included, lands
                            // here and closes the popup. The null indication avoids a ripple
                            // across the whole screen.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) { showAnalyticsPopup = false }
                            )
                        }
                        
                        // Tapping toggles the popup. The gauge sits above the tap-outside layer,
                        // so a second tap closes the popup here rather than through that layer.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 16.dp)
                                .size(40.dp)
                                .clickable { showAnalyticsPopup = !showAnalyticsPopup },
                            shape = CircleShape,
                            color = Color(0xFF1A1A1A).copy(alpha = 0.85f),
                            tonalElevation = 4.dp
                        ) {
                            // The canvas gets the 40dp circle minus 8dp padding on each side,
                            // which leaves a 24dp square.
                            Canvas(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(8.dp)
                            ) {
                                val centerX = size.width / 2
                                val centerY = size.height / 2
                                // Using minDimension keeps the arc inside the square: radius is
                                // 12dp in pixels. Angles run clockwise from three o'clock, so
                                // starting at 180 and sweeping 180 draws the upper half of the
                                // circle. The stroke width and dot radius are raw pixels.
                                val radius = size.minDimension / 2
                                
                                // Draw gauge arc (180° to 0° sweep)
                                drawArc(
                                    color = Color(0xFFD4AF37),  // Gold color
                                    startAngle = 180f,
                                    sweepAngle = 180f,
                                    useCenter = false,
                                    topLeft = Offset(centerX - radius, centerY - radius),
                                    size = Size(radius * 2, radius * 2),
                                    style = Stroke(width = 3f, cap = StrokeCap.Round)
                                )
                                
                                // Draw center dot
                                drawCircle(
                                    color = Color(0xFFD4AF37),
                                    radius = 2.5f,
                                    center = Offset(centerX, centerY)
                                )
                            }
                        }
                        
                        // Analytics popup - metrics display
                        if (showAnalyticsPopup && analyticsTracker != null) {
                            // Collected only while the popup is shown, because this call sits
                            // inside the condition, and each new metrics value recomposes the
                            // rows. The non-null assertion is reached only after the same
                            // condition's null check.
                            val metrics = analyticsTracker!!.currentMetrics.collectAsState()
                            
                            // Placed 64dp from the top, which puts it 8dp below the gauge (16dp
                            // offset plus 40dp size).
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
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Title
                                    Text(
                                        text = "📊 Analytics",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    
                                    Divider(color = Color.White.copy(alpha = 0.2f))
                                    
                                    // Current speed
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("⬇ Speed:", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                                        // Speed arrives in kbps and is shown in Mbps to two
                                        // decimals: 2500 kbps becomes 2.50 Mbps. format uses the
                                        // default locale, so the decimal mark can differ between
                                        // devices.
                                        Text(
                                            "%.2f".format(metrics.value.currentSpeedKbps / 1000.0) + " Mbps",
                                            color = Color(0xFFD4AF37),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Average speed
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("📊 Avg Speed:", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                                        // Same kbps-to-Mbps division as the current speed, shown
                                        // in white where the live figure is gold.
                                        Text(
                                            "%.2f".format(metrics.value.avgSpeedKbps / 1000.0) + " Mbps",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Data downloaded
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("📦 Data:", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                                        // Bytes are divided by 1,000,000, giving decimal megabytes
                                        // to one place: 12,345,678 bytes shows as 12.3 MB.
                                        Text(
                                            "%.1f".format(metrics.value.bytesDownloaded / 1_000_000.0) + " MB",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    
                                    // Buffering count
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("⏱️ Buffering:", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                                        // Zero buffering events shows in green; any other count
                                        // shows in red.
                                        Text(
                                            "${metrics.value.bufferingEvents}x",
                                            color = if (metrics.value.bufferingEvents == 0) Color(0xFF4CAF50) else Color(0xFFFF5252),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                    
                    // Quick Navigator Panel - Left side
                    if (showQuickNavigator) {
                        // Drawn outside the showIcons block, so its visibility depends only on
                        // showQuickNavigator, and as the last child it sits above the player and
                        // every icon. Choosing a category stores its id and loads page 1. Choosing
                        // a movie updates the id and title, then builds a new URL whose change
                        // rebuilds the player through its key. Requests for more go through
                        // loadMoreMovies and so respect its guards.
                        com.example.kayaliott.ui.components.QuickNavigatorPanel(
                            categories = allCategories,
                            channels = moviesInCategory,
                            currentCategoryId = selectedCategoryId,
                            currentChannelId = currentMovieId,
                            isLoadingChannels = isLoadingMovies,
                            onCategorySelected = { categoryId ->
                                selectedCategoryId = categoryId
                                loadMoviesForCategory(categoryId)
                            },
                            onChannelSelected = { newMovieId, newMovieTitle ->
                                android.util.Log.d("MoviePlayerScreen", "v1.16.0: Switching to movie: $newMovieTitle (ID: $newMovieId)")
                                
                                currentMovieId = newMovieId
                                currentMovieTitle = newMovieTitle
                                
                                // Instant switch - restart same player with new stream only
                                val newUrl = apiService.getMovieStreamUrl(newMovieId, "mp4")
                                workingUrl = newUrl
                                
                                android.util.Log.i("MoviePlayerScreen", "✅ Switched to movie $newMovieTitle: $newUrl")
                            },
                            onLoadMoreChannels = { loadMoreMovies() },  // Pagination support
                            hasMoreChannels = hasMoreMovies,  // More movies available flag
                            isLocked = isMenuLocked,  // Control auto-hide
                            onLockToggle = {
                                isMenuLocked = !isMenuLocked
                                android.util.Log.d("MoviePlayerScreen", "v1.16.0: Menu lock toggled: $isMenuLocked")
                            },  // Lock/unlock menu
                            contentLabel = "Movies",
                            modifier = Modifier.align(Alignment.CenterStart)
                        )
                    }
                }
            }
        }
    }
}
