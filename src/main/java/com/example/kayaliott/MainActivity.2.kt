package com.example.kayaliott

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
fun KayaliOTTApp() {
    val navController = rememberNavController()
    val apiService = ApiService(navController.context)
    
    // Initialize RouteConnectionManager on app startup
    LaunchedEffect(Unit) {
        val routeConnectionManager = RouteConnectionManager.getInstance(navController.context)
        routeConnectionManager.initialize()
    }
    
    // Initialize global server management and test servers in background
    LaunchedEffect(Unit) {
        Log.d("MainActivity", "🚀 v1.12.1: Initializing global server management")
        
        // Create managers
        val globalServerManager = GlobalServerManager.getInstance(navController.context)
        val liveChannelRoutingManager = LiveChannelRoutingManager(navController.context)
        val appStartupRouteTester = AppStartupRouteTester(
            context = navController.context,
            liveChannelRoutingManager = liveChannelRoutingManager,
            globalServerManager = globalServerManager
        )
        
        // Start background server testing
        appStartupRouteTester.startBackgroundTesting()
        Log.d("MainActivity", "✅ Background server testing launched")
    }
    
    // Store categories data
    var allCategories by remember { mutableStateOf<List<Category>>(emptyList()) }
    
    // Version check states
    var showMinorUpdateDialog by remember { mutableStateOf(false) }
    var showMajorUpdateDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckManager.UpdateInfo?>(null) }
    val versionCheckManager = remember { VersionCheckManager(navController.context) }
    
    val startDestination = if (apiService.isLoggedIn()) "home" else "login"
    
    // Validate and refresh token on app launch if logged in
    LaunchedEffect(Unit) {
        if (apiService.isLoggedIn()) {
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
        if (apiService.isLoggedIn()) {
            val username = apiService.getUsername()
            versionCheckManager.checkForUpdates(username) { update ->
                if (update != null && update.updateAvailable) {
                    // Check if user dismissed this version
                    if (!update.isMandatory && versionCheckManager.isVersionDismissed(update.latestVersion)) {
                        DebugLogger.log("VersionCheck", "User dismissed version ${update.latestVersion}")
                        return@checkForUpdates
                    }
                    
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
    
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            LoginScreen(navController = navController)
        }
        composable("home") {
            HomeScreen(
                navController = navController,
                apiService = apiService,
                categories = allCategories
            )
        }
        composable(
            route = "content/{categoryId}/{categoryName}/{contentType}",
            arguments = listOf(
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.IntType }
            )
        ) {
            ContentScreen(
                apiService = apiService,
                navController = navController,
                categories = allCategories
            )
        }
        composable("search") {
            SearchScreen(navController = navController)
        }
        composable("analytics") {
            AnalyticsScreen(navController = navController)
        }
        composable(
            route = "movie/{streamId}/{originalPoster}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("originalPoster") { type = NavType.StringType }
            )
        ) {
            MovieScreen(navController = navController)
        }
        
        composable("geo_series_categories") {
            GeoSeriesCategoriesScreen(navController = navController)
        }
        
        composable(
            route = "geo_series_category/{providerCode}/{categoryId}/{categoryName}",
            arguments = listOf(
                navArgument("providerCode") { type = NavType.StringType },
                navArgument("categoryId") { type = NavType.StringType },
                navArgument("categoryName") { type = NavType.StringType }
            )
        ) {
            GeoSeriesCategoryScreen(navController = navController)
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
            SeriesDetailScreen(navController = navController)
        }
        
        composable(
            route = "movie_player/{movieId}/{movieTitle}",
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType },
                navArgument("movieTitle") { type = NavType.StringType }
            )
        ) {
            MoviePlayerScreen(navController = navController)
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
            SeriesPlayerScreen(navController = navController)
        }
        composable(
            route = "player/{streamId}/{streamUrl}/{movieTitle}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("streamUrl") { type = NavType.StringType },
                navArgument("movieTitle") { type = NavType.StringType }
            )
        ) {
            PlayerScreen(navController = navController)
        }
        
        composable(
            route = "livePlayer/{channelId}/{channelTitle}",
            arguments = listOf(
                navArgument("channelId") { type = NavType.IntType },
                navArgument("channelTitle") { type = NavType.StringType }
            )
        ) {
            LivePlayerScreen(navController = navController)
        }
    }
    
    // Show dialogs if updates available
    val currentUpdateInfo = updateInfo
    if (currentUpdateInfo != null) {
        if (showMinorUpdateDialog) {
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
            MajorUpdateDialog(
                updateInfo = currentUpdateInfo,
                onUpdateClick = {
                    downloadApk(navController.context, currentUpdateInfo.downloadUrl, currentUpdateInfo.latestVersion)
                }
            )
        }
    }
}

private fun downloadApk(context: Context, downloadUrl: String, version: String) {
    try {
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
        downloadManager.enqueue(request)
        
        Toast.makeText(context, "Downloading update...", Toast.LENGTH_SHORT).show()
        DebugLogger.log("VersionCheck", "Downloading APK: $downloadUrl")
    } catch (e: Exception) {
        Toast.makeText(context, SecurityUtils.sanitizeErrorMessage(e.message), Toast.LENGTH_LONG).show()
        DebugLogger.log("VersionCheck", "Download error: ${e.message}")
    }
}
