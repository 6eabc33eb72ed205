/*
 * Sends TV-remote key presses to whichever media3 PlayerView is held in a shared static slot, and
 * builds the Compose app: the navigation graph, one-shot startup work, token validation and update
 * dialogs. onCreate starts the debug logger and then sets KayaliOTTApp as content. KayaliOTTApp
 * picks the login or home start screen from the stored login state and launches four effects that
 * run once: route manager setup, background server testing, token refresh and a version check. The
 * version check writes Compose state that shows a minor or major dialog, and choosing to update
 * calls downloadApk, which queues the APK with the system DownloadManager.
 */
package com.example.kayaliott

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.ui.PlayerView
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.AppStartupRouteTester
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.Category
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.dialogs.MajorUpdateDialog
import com.example.kayaliott.ui.dialogs.MinorUpdateDialog
import com.example.kayaliott.util.DebugLogger
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.VersionCheckManager

/**
 * MainActivity - routes remote control keys to the current player view.
 */
class MainActivity : ComponentActivity() {
    
    /**
     * These fields live on the class, not on an activity instance, so their values outlive
     * activity recreation. A PlayerView stored here stays reachable until it is set back to null.
     * Nothing in this file assigns them.
     */
    companion object {
        /**
         * When null, every branch that needs a player falls through to super, except PLAY and
         * PAUSE, which still consume the key.
         */
        var currentPlayerView: PlayerView? = null
        /**
         * The MENU key is consumed even when this is null, so a menu press never reaches the rest
         * of the window.
         */
        var onMenuButtonPressed: (() -> Unit)? = null
    }
    
    /**
     * Acts only on key-up; key-down events always pass to super. Returning true stops further
     * dispatch, and falling through lets the focused view handle the key. Example: LEFT while the
     * controller is hidden shows it and is consumed, while LEFT with the controller fully visible
     * goes to super, so focus moves between the controller's buttons.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                // Back/Return to close controller
                KeyEvent.KEYCODE_BACK -> {
                    // Copies the mutable companion var into a local so the null check smart-casts.
                    val playerView = currentPlayerView
                    // With the controller hidden, BACK falls through to super, so normal back
                    // navigation happens.
                    if (playerView != null && playerView.isControllerFullyVisible) {
                        playerView.hideController()
                        Log.d("MainActivity", "Remote: Hiding controller (BACK)")
                        return true
                    }
                }
                
                // Left arrow / rewind - open controller if hidden
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    val playerView = currentPlayerView
                    if (playerView != null && !playerView.isControllerFullyVisible) {
                        playerView.showController()
                        Log.d("MainActivity", "Remote: Showing controller (LEFT)")
                        return true
                    }
                }
                
                // Right arrow / fast forward - open controller if hidden
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    val playerView = currentPlayerView
                    if (playerView != null && !playerView.isControllerFullyVisible) {
                        playerView.showController()
                        Log.d("MainActivity", "Remote: Showing controller (RIGHT)")
                        return true
                    }
                }
                
                // OK/Enter button - open controller if hidden
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val playerView = currentPlayerView
                    // With the controller already visible, the press falls through so the focused
                    // control button receives it.
                    if (playerView != null) {
                        if (!playerView.isControllerFullyVisible) {
                            // Controller hidden, show it
                            playerView.showController()
                            Log.d("MainActivity", "Remote: Showing controller (CENTER)")
                            return true
                        }
                        // Controller visible, let it handle the press
                    }
                }
                
                // Menu button
                KeyEvent.KEYCODE_MENU -> {
                    // Consumed whether or not a handler is set.
                    onMenuButtonPressed?.invoke()
                    Log.d("MainActivity", "Remote: Menu button pressed")
                    return true
                }
                
                // Play/Pause button
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    val playerView = currentPlayerView
                    // Shows the controller before toggling so the user sees the state change.
                    if (playerView != null) {
                        if (!playerView.isControllerFullyVisible) {
                            playerView.showController()
                        }
                        // Toggle play/pause on the player
                        playerView.player?.let { player ->
                            if (player.isPlaying) {
                                player.pause()
                            } else {
                                player.play()
                            }
                            Log.d("MainActivity", "Remote: Play/Pause toggled")
                            // This return sits inside let, so a view without an attached player
                            // skips it and the key goes to super.
                            return true
                        }
                    }
                }
                
                // Play button
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // With no view or no player, this does nothing but still consumes the key.
                    currentPlayerView?.player?.play()
                    Log.d("MainActivity", "Remote: Play")
                    return true
                }
                
                // Pause button
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    currentPlayerView?.player?.pause()
                    Log.d("MainActivity", "Remote: Pause")
                    return true
                }
            }
        }
        // Reached by every key-down event, by keys not listed above, and by listed cases that did
        // not return.
        return super.dispatchKeyEvent(event)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize debug logger
        DebugLogger.initialize(applicationContext)
        // The logger is initialized first so this call and the log calls in the composable have a
        // ready logger.
        DebugLogger.log("App", "Kayali OTT v1.13.2 starting...")
        
        enableEdgeToEdge()
        setContent {
            KayaliOTTApp()
        }
    }
}

/**
 * Root composable. Hosts every screen route and shows update dialogs on top of the NavHost.
 */
@Composable
fun KayaliOTTApp() {
    val navController = rememberNavController()
    // Not wrapped in remember, so a new ApiService is built on each recomposition and the routes
    // receive the newest instance.
    val apiService = ApiService(navController.context)
    
    // Initialize RouteConnectionManager on app startup
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when this composable enters composition, not on later
        // recompositions, and is cancelled if it leaves.
        val routeConnectionManager = RouteConnectionManager.getInstance(navController.context)
        routeConnectionManager.initialize()
    }
    
    // Initialize global server management and test servers in background
    LaunchedEffect(Unit) {
        Log.d("MainActivity", "🚀 v1.12.1: Initializing global server management")
        
        // Create managers
        val globalServerManager = GlobalServerManager.getInstance(navController.context)
        val liveChannelRoutingManager = LiveChannelRoutingManager(navController.context)
        // The tester gets the routing manager and the shared global server manager, so its results
        // go through those objects. Testing is only started here, and nothing waits for it.
        val appStartupRouteTester = AppStartupRouteTester(
            context = navController.context,
            routingManager = liveChannelRoutingManager,
            globalServerManager = globalServerManager
        )
        
        // Start background server testing
        appStartupRouteTester.startBackgroundTesting()
        Log.d("MainActivity", "✅ Background server testing launched")
    }
    
    // Store categories data
    val allCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    
    // Version check states
    var showMinorUpdateDialog by remember { mutableStateOf(false) }
    // A dialog is drawn only while its flag is true and updateInfo is non-null.
    var showMajorUpdateDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }
    // Remembered, so the same manager is used for checking, dismissing and clearing across
    // recompositions.
    val versionCheckManager = remember { VersionCheckManager(navController.context) }
    
    // A logged-out user starts at login, and a logged-in one at home even before the token check
    // below finishes.
    val startDestination = if (apiService.isLoggedIn()) "home" else "login"
    
    // Validate and refresh token on app launch if logged in
    LaunchedEffect(Unit) {
        if (apiService.isLoggedIn()) {
            // Only failure is handled, and success leaves the user where they are. The navigate
            // call is posted to the main looper so it runs on the main thread whatever thread
            // delivers the callback. popUpTo("home") inclusive removes home from the back stack,
            // so BACK from login does not return to it.
            apiService.validateAndRefreshToken { result ->
                result.onFailure {
                    // Token refresh failed, redirect to login
                    Handler(Looper.getMainLooper()).post {
                        navController.navigate("login") {
                            popUpTo("home") { inclusive = true }
                        }
                    }
                }
            }
        }
    }
    
    // Check for updates on app launch
    LaunchedEffect(Unit) {
        // Runs only for logged-in users, and the username goes with the check.
        if (apiService.isLoggedIn()) {
            val username = apiService.getUsername()
            // A mandatory update ignores earlier dismissals, while a dismissed optional one
            // returns without setting any state. Example: latestVersion dismissed and isMandatory
            // false shows no dialog, but the same version with isMandatory true shows the major
            // dialog. A null result, or one with updateAvailable false, only logs.
            versionCheckManager.checkForUpdates(username) { update ->
                if (update != null && update.updateAvailable) {
                    // Check if user dismissed this version
                    if (!update.isMandatory && versionCheckManager.isVersionDismissed(update.latestVersion)) {
                        DebugLogger.log("VersionCheck", "User dismissed version ${update.latestVersion}")
                        return@checkForUpdates
                    }
                    
                    // Stored before a flag is raised, because the dialogs render only while this
                    // is non-null.
                    updateInfo = update
                    if (update.isMandatory) {
                        showMajorUpdateDialog = true
                        DebugLogger.log("VersionCheck", "Major update required: ${update.latestVersion}")
                    } else {
                        showMinorUpdateDialog = true
                        DebugLogger.log("VersionCheck", "Minor update available: ${update.latestVersion}")
                    }
                } else {
                    DebugLogger.log("VersionCheck", "App is up to date")
                }
            }
        }
    }
    
    // Each path segment holds one argument, so callers must URI-encode values that contain "/",
    // such as streamUrl. IntType segments are parsed as integers.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            // Most destinations are called with the composable scope (this) and the back-stack
            // entry (it). Search and analytics use a Content method instead.
            LoginDestination(navController)(this, it)
        }
        composable("home") {
            // The same allCategories state holder goes to home and to the content list, so either
            // can read what the other writes into it.
            CategoryBrowserRoute(navController, apiService, allCategories)(this, it)
        }
        composable(
            route = "content/{categoryId}/{categoryName}/{contentType}",
            arguments = listOf(
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.IntType }
            )
        ) {
            ContentListDestination(apiService, navController, allCategories)(this, it)
        }
        composable("search") {
            SearchDestination(navController).Content(this, it)
        }
        composable("analytics") {
            DataUsageDestination(navController).Content(this, it)
        }
        composable(
            route = "movie/{streamId}/{originalPoster}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("originalPoster") { type = NavType.StringType }
            )
        ) {
            MovieDetailDestination(navController)(this, it)
        }
        
        composable("geo_series_categories") {
            GeoSeriesCategoriesDestination(navController)(this, it)
        }
        
        composable(
            route = "geo_series_category/{providerCode}/{categoryId}/{categoryName}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType }
            )
        ) {
            GeoSeriesBrowserDestination(navController)(this, it)
        }
        
        composable(
            route = "series_detail/{providerCode}/{categoryId}/{seriesId}/{seriesName}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("seriesId") { type = NavType.IntType },
                navArgument("seriesName") { type = NavType.StringType }
            )
        ) {
            SeriesDetailRoute(navController)(this, it)
        }
        
        composable(
            route = "movie_player/{movieId}/{movieTitle}",
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType },
                navArgument("movieTitle") { type = NavType.StringType }
            )
        ) {
            MoviePlayerRoute(navController)(this, it)
        }
        
        composable(
            route = "series_player/{providerCode}/{categoryId}/{seriesId}/{episodeId}/{episodeTitle}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("seriesId") { type = NavType.IntType },
                navArgument("episodeId") { type = NavType.StringType },
                navArgument("episodeTitle") { type = NavType.StringType }
            )
        ) {
            SeriesPlayerDestination(navController)(this, it)
        }
        composable(
            route = "player/{streamId}/{streamUrl}/{movieTitle}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("streamUrl") { type = NavType.StringType },
                navArgument("movieTitle") { type = NavType.StringType }
            )
        ) {
            MoviePlayerDestination(navController)(this, it)
        }
        
        composable(
            route = "livePlayer/{channelId}/{channelTitle}",
            arguments = listOf(
                navArgument("channelId") { type = NavType.IntType },
                navArgument("channelTitle") { type = NavType.StringType }
            )
        ) {
            LiveChannelDestination(navController)(this, it)
        }
    }
    
    // Show dialogs if updates available
    val currentUpdateInfo = updateInfo
    // The dialog lambdas capture this local non-null copy, so they keep working after updateInfo
    // changes.
    if (currentUpdateInfo != null) {
        if (showMinorUpdateDialog) {
            // Update starts the download, hides the dialog and clears stored dismissals. Skip
            // records this version as dismissed, so the check above suppresses it on later
            // launches unless it becomes mandatory.
            MinorUpdateDialog(
                updateInfo = currentUpdateInfo,
                onUpdateClick = {
                    downloadApk(navController.context, currentUpdateInfo.downloadUrl, currentUpdateInfo.latestVersion)
                    showMinorUpdateDialog = false
                    versionCheckManager.clearDismissed()
                },
                onSkipClick = {
                    versionCheckManager.dismissVersion(currentUpdateInfo.latestVersion)
                    showMinorUpdateDialog = false
                }
            )
        }
        
        if (showMajorUpdateDialog) {
            // This dialog has no skip action, and updating does not lower its flag, so it stays on
            // screen after the download is queued.
            MajorUpdateDialog(
                updateInfo = currentUpdateInfo,
                onUpdateClick = {
                    downloadApk(navController.context, currentUpdateInfo.downloadUrl, currentUpdateInfo.latestVersion)
                }
            )
        }
    }
}

/**
 * Queues the APK in the public Downloads folder under a name built from the version, over Wi-Fi or
 * mobile data, with a notification that stays after completion. Errors are caught, so a bad URL or
 * a missing service never propagates to the dialog callbacks.
 */
private fun downloadApk(context: Context, downloadUrl: String, version: String) {
    try {
        // Uri.parse does not validate the URL, and the Request constructor rejects schemes other
        // than http and https by throwing, which the catch below handles.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Kayali OTT Update")
            .setDescription("Downloading version $version")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "KayaliOTT-v$version.apk"
            )
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or 
                DownloadManager.Request.NETWORK_MOBILE)
        
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is discarded, so completion is not tracked here and only the
        // system notification reports it.
        downloadManager.enqueue(request)
        
        Toast.makeText(context, "Downloading update...", Toast.LENGTH_SHORT).show()
        DebugLogger.log("VersionCheck", "Downloading APK: $downloadUrl")
    } catch (e: Exception) {
        // The user sees only the sanitized message, while the raw exception message goes to the
        // debug log.
        Toast.makeText(context, SecurityUtils.sanitizeErrorMessage(e.message), Toast.LENGTH_LONG).show()
        DebugLogger.log("VersionCheck", "Download error: ${e.message}")
    }
}
