/*
 * Plays one stream URL full screen with Media3 ExoPlayer inside Compose, and overlays a top bar, a
 * title banner, an analytics popup, a loading or error screen and a resume prompt. On entry it
 * forces landscape and keeps the screen on, builds and prepares the player, and reads the last
 * saved position for the stream id from shared preferences. When a content type and id are both
 * given, it also creates a tracker, a heartbeat and storage, and closes them through a single
 * end-of-session routine. Effects save the position every 10 seconds and again on disposal, and
 * release the player last.
 */
package com.example.kayaliott.ui.screens

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.WindowManager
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.kayaliott.MainActivity
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.HeartbeatManager
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.M3U8StartPositionFixerFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayerScreen(
    streamUrl: String,
    movieTitle: String,
    streamId: Int,
    contentType: String? = null, // e.g., "live_channel"
    contentId: Int? = null,
    showIconsOverride: Boolean? = null, // Override for analytics icon visibility (non-live content)
    onControllerVisibilityChange: ((Boolean) -> Unit)? = null, // Callback for controller visibility
    onAnalyticsTrackerReady: ((UnifiedAnalyticsTracker?) -> Unit)? = null, // Receives the analytics tracker
    disableControllerAutoHide: Boolean = false, // Keeps the controller visible when true
    enableResumeFeature: Boolean = true, // Saves and offers to restore the playback position
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity, so the orientation and keep-screen-on steps below
    // then do nothing.
    val activity = context as? Activity

    // Resume Playback
    val prefs = context.getSharedPreferences("playback_progress", Context.MODE_PRIVATE)
    // Remembered without a key, so it is read once when the screen enters composition. The key
    // depends only on streamId, so any two screens with the same id share one saved entry.
    val savedPosition = remember { prefs.getLong("movie_${streamId}", 0L) }
    // Only offer to resume when the feature is enabled and more than 5 seconds were saved
    val showResumeDialog = remember { mutableStateOf(enableResumeFeature && savedPosition > 5000L) }

    // Local UI state for controller visibility
    val showControls = remember { mutableStateOf(true) }
    val interactionSource = remember { MutableInteractionSource() }

    // Store PlayerView reference for control visibility management
    val playerView = remember { mutableStateOf<PlayerView?>(null) }

    // Movie title overlay state (shows at top, auto-hides after 2s)
    val showTitleOverlay = remember { mutableStateOf(true) }

    // Analytics popup state
    val showAnalyticsPopup = remember { mutableStateOf(false) }

    // Auto-hide title overlay after 2 seconds
    LaunchedEffect(Unit) {
        // The banner below only appears while this flag is true and the controller is hidden.
        // Since showControls starts true, the banner shows only if the controller hides within
        // these 2 seconds.
        kotlinx.coroutines.delay(2000)
        showTitleOverlay.value = false
    }

    // Force landscape orientation and keep the screen on
    DisposableEffect(Unit) {
        // The orientation is captured before it is overwritten, so that onDispose can restore it.
        val originalOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Restoring the orientation and clearing the flag both depend on an activity and a
        // captured orientation being present.
        onDispose {
            if (activity != null && originalOrientation != null) {
                activity.requestedOrientation = originalOrientation
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    val exoPlayer = remember {
        // Cross-protocol redirects let an http URL redirect to https and back. The connect and
        // read timeouts are 30 seconds each.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("ExoPlayer/KayaliOTT")
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)

        // Every network read for the media goes through this wrapper around the HTTP factory,
        // because it is the data source factory given to the media source factory.
        val fixerFactory = M3U8StartPositionFixerFactory(httpDataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(fixerFactory)
        // EXTENSION_RENDERER_MODE_PREFER makes the player choose extension renderers, when the app
        // includes them, ahead of the platform decoders.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {

                // The MIME type is chosen from the URL shape, and the first match wins. A path
                // with "/live/" ending in ".ts" gets MPEG-TS. A path with "/series/" ending in
                // ".mp4" is forced to HLS. Any ".m3u8" is HLS. Anything else, such as ".mkv",
                // stays null, so the media source factory infers the type from the URI.
                val mimeType: String? =
                    when {
                        // Live streams
                        streamUrl.contains("/live/") && streamUrl.endsWith(".ts") ->
                            MimeTypes.VIDEO_MP2T
                        // Series with .mp4 extension are played as HLS
                        streamUrl.contains("/series/") && streamUrl.endsWith(".mp4") ->
                            MimeTypes.APPLICATION_M3U8
                        // Direct m3u8
                        streamUrl.endsWith(".m3u8") ->
                            MimeTypes.APPLICATION_M3U8
                        else -> null
                    }

                // The MIME type is set only when one was chosen, so a null leaves the item
                // untyped.
                val mediaItem = MediaItem.Builder()
                    .setUri(streamUrl)
                    .apply { mimeType?.let { setMimeType(it) } }
                    .build()

                setMediaItem(mediaItem)
                prepare()

                // This uses the same 5000 ms test as the dialog, so the player stays paused
                // exactly when the dialog is shown. For example, 4000 ms saved means no dialog,
                // and playback starts at 0 at once.
                if (enableResumeFeature && savedPosition > 5000L) {
                    playWhenReady = false
                } else {
                    playWhenReady = true
                    seekTo(0L)
                }
            }
    }

    // Analytics tracker, only when content type and id are known
    val analyticsTracker = remember {
        // Tracking starts as soon as the tracker is created in composition, before the analytics
        // listener is attached in the effect below.
        if (contentType != null && contentId != null) {
            UnifiedAnalyticsTracker(
                context = context,
                contentType = contentType,
                contentId = contentId,
                contentName = movieTitle
            ).also {
                it.startTracking()
                Log.d("VideoPlayerScreen", "Analytics tracking started for $movieTitle")
            }
        } else {
            null
        }
    }

    // Initialize heartbeat manager (only when analytics tracking is active)
    val heartbeatManager = remember {
        // Created only alongside a tracker, since every heartbeat call below takes the tracker as
        // its argument.
        if (analyticsTracker != null) {
            HeartbeatManager(context)
        } else {
            null
        }
    }

    // Initialize storage for analytics events
    val analyticsStorage = remember { AnalyticsStorage(context) }

    // Ends the viewing session once, when playback ends or the screen leaves: the heartbeat stops
    // and the tracker's session is stored.
    val sessionEnded = remember { mutableStateOf(false) }
    // sessionEnded makes this run at most once, although both STATE_ENDED and disposal call it.
    // The heartbeat is stopped before stopTracking(), whose result is handed to saveSession.
    fun endSession() {
        if (analyticsTracker == null || sessionEnded.value) return
        sessionEnded.value = true
        heartbeatManager?.stopHeartbeat(analyticsTracker)
        analyticsStorage.saveSession(analyticsTracker.stopTracking())
    }

    // Share analytics tracker with the caller
    LaunchedEffect(analyticsTracker) {
        // The callback also receives null when analytics is off, so callers can clear any earlier
        // tracker.
        onAnalyticsTrackerReady?.invoke(analyticsTracker)
    }

    // Update controller auto-hide based on menu state
    LaunchedEffect(disableControllerAutoHide) {
        // The effect is keyed only on the flag. If the PlayerView has not been stored yet, nothing
        // happens until the flag changes again, and the view keeps its factory timeout of 3000 ms.
        playerView.value?.let { view ->
            if (disableControllerAutoHide) {
                // Disable auto-hide and keep controller visible
                view.controllerShowTimeoutMs = 0 // 0 = no timeout (controller stays visible)
                view.showController() // Force show controller
                Log.d("VideoPlayerScreen", "v1.15.2: Controller auto-hide DISABLED (menu open)")
            } else {
                // Re-enable auto-hide
                view.controllerShowTimeoutMs = 3000 // Back to 3 seconds
                Log.d("VideoPlayerScreen", "v1.15.2: Controller auto-hide ENABLED (menu closed)")
            }
        }
    }

    // Add analytics listener to ExoPlayer
    LaunchedEffect(exoPlayer, analyticsTracker) {
        if (analyticsTracker != null) {
            // The tracker's listener receives the player's analytics events from this point on.
            // The heartbeat is then started with the "start" argument.
            exoPlayer.addAnalyticsListener(analyticsTracker.getAnalyticsListener())

            // Start heartbeat
            heartbeatManager?.startHeartbeat(analyticsTracker, "start")

            Log.d("VideoPlayerScreen", "Analytics listener added and heartbeat started")
        }
    }

    // Save the playback position every 10 seconds while playing
    LaunchedEffect(exoPlayer) {
        // The delay comes before the check, so nothing is saved in the first 10 seconds; a
        // 7-second session is saved only by onDispose. Positions are written only while the player
        // is actually playing, so a paused player is not saved here.
        while (isActive) {
            kotlinx.coroutines.delay(10_000)
            if (exoPlayer.isPlaying) {
                savePlaybackPosition(enableResumeFeature, exoPlayer, prefs, streamId)
            }
        }
    }

    // The steps run in order: end the analytics session, save the position, drop the global view
    // registration, and release the player. The position must be read from currentPosition before
    // release().
    DisposableEffect(Unit) {
        onDispose {
            // Stop analytics tracking and heartbeat
            endSession()
            Log.d("VideoPlayerScreen", "Analytics tracking and heartbeat stopped - all data persisted to storage")

            savePlaybackPosition(enableResumeFeature, exoPlayer, prefs, streamId)
            // The player and its registration for remote keys end with the screen.
            if (MainActivity.currentPlayerView?.player === exoPlayer) MainActivity.currentPlayerView = null
            // Identity comparison means a PlayerView registered by a newer screen is left in
            // place.
            exoPlayer.release()
        }
    }

    // A tap anywhere on the background toggles the local showControls flag without a ripple,
    // because no indication is given.
    val modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .clickable(interactionSource = interactionSource, indication = null) {
            showControls.value = !showControls.value
        }

    Box(modifier = modifier) {
        // The factory runs once per view creation. It wires the player, registers the view
        // globally, and stores it in playerView for the auto-hide effect.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    useController = true

                    // Configure controller and focus for TV remote control
                    controllerShowTimeoutMs = 3000
                    setFocusable(true)
                    setFocusableInTouchMode(true)
                    // Focusable in both touch and non-touch modes, so key events reach the view
                    // without a prior tap.
                    requestFocus() // Request focus so remote control works immediately

                    // Register this PlayerView for TV remote control passthrough
                    MainActivity.currentPlayerView = this
                    Log.d("VideoPlayerScreen", "v1.16.14: PlayerView registered for TV remote control")

                    // Store reference for auto-hide control
                    playerView.value = this

                    // Listen for controller visibility changes
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                        val isVisible = visibility == android.view.View.VISIBLE
                        // The controller's own visibility drives both the caller's callback and
                        // the top bar, keeping the two in step.
                        onControllerVisibilityChange?.invoke(isVisible)

                        // Also update local showControls state for top bar
                        showControls.value = isVisible
                    })
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Top bar that shows/hides with controller
        if (showControls.value) {
            // Shown only while showControls is true, so it appears and disappears with the player
            // controller.
            TopAppBar(
                title = { Text(movieTitle, color = Color.White, maxLines = 1) },
                modifier = Modifier.align(Alignment.TopCenter),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black.copy(alpha = 0.5f))
            )
        }

        // Movie title overlay, hidden after 2 seconds
        // Only shows when controller is NOT visible to avoid overlap with top bar
        if (showTitleOverlay.value && !showControls.value) {
            // Drawn only while the 2-second flag is still true and the controller is hidden.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = movieTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }

        // Analytics icon and popup (never shown for live channels)
        if (analyticsTracker != null) {
            // Live channels never show the icon. For other content, the override decides, and a
            // null override counts as true.
            val isLiveTV = contentType == "live_channel"
            // Other content follows showIconsOverride, visible by default
            val shouldShowIcon = if (isLiveTV) false else showIconsOverride ?: true

            if (shouldShowIcon) {
                // Icon offset for live channels
                val iconOffsetX = if (isLiveTV) 64.dp else 0.dp

                // Overlay to close popup when clicking outside
                if (showAnalyticsPopup.value) {
                    // A full-screen transparent catcher drawn before the icon and popup, so those
                    // stay on top of it. A tap on it closes the popup.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                showAnalyticsPopup.value = false
                            }
                    )
                }

                // Analytics icon button (top center)
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = iconOffsetX, top = 16.dp)
                        .size(40.dp)
                        .clickable { showAnalyticsPopup.value = !showAnalyticsPopup.value },
                    shape = CircleShape,
                    color = Color(0xFF1a1a1a).copy(alpha = 0.85f),
                    tonalElevation = 4.dp
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Video Analytics",
                        tint = Color.White,
                        modifier = Modifier.padding(10.dp).size(20.dp)
                    )
                }

                // Analytics popup card (when icon clicked)
                if (showAnalyticsPopup.value) {
                    // currentMetrics is collected only while the popup is open, so recomposition
                    // on metric updates stops when it closes.
                    val metrics by analyticsTracker.currentMetrics.collectAsState()

                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(start = iconOffsetX, top = 64.dp)
                            .widthIn(min = 200.dp, max = 280.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1a1a1a).copy(alpha = 0.95f),
                        tonalElevation = 8.dp
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Header
                            Text(
                                "📊 Analytics",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Divider(color = Color.White.copy(alpha = 0.2f))

                            // Speed
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    "⬇ Speed:",
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 13.sp
                                )
                                // Kbps is divided by 1000 and shown to two decimals in the default
                                // locale. For example, 2500 Kbps gives "2.50 Mbps".
                                Text(
                                    "${String.format("%.2f", metrics.currentSpeedKbps / 1000.0)} Mbps",
                                    color = Color(0xFF4CAF50),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // Data used
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    "📦 Used:",
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 13.sp
                                )
                                // Uses the decimal thresholds of formatBytes, so 2_340_000 bytes
                                // shows as "2 MB".
                                Text(
                                    formatBytes(metrics.bytesDownloaded),
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // Quality
                            val qualityDisplay = if (metrics.currentResolution.isEmpty()) {
                                "Auto"
                            } else {
                                metrics.currentResolution
                            }

                            // An empty resolution string shows as "Auto".
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    "🎥 Quality:",
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 13.sp
                                )
                                Text(
                                    qualityDisplay,
                                    color = Color(0xFF00BCD4),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // Experience Score
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    "⭐ Score:",
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 13.sp
                                )
                                Text(
                                    "${metrics.experienceScore}/100",
                                    color = when {
                                        // The thresholds are inclusive. A score of 90 or more is
                                        // green, 70 to 89 is orange, and anything lower is red;
                                        // for example, 75 is orange.
                                        metrics.experienceScore >= 90 -> Color(0xFF4CAF50)
                                        metrics.experienceScore >= 70 -> Color(0xFFFFA500)
                                        else -> Color(0xFFFF5252)
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // The buffering row is left out entirely when there are no events.
                            if (metrics.bufferingEvents > 0) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        "⚠️ Buffering:",
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 13.sp
                                    )
                                    Text(
                                        "${metrics.bufferingEvents} events",
                                        color = Color(0xFFFF5252),
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        var errorMessage = remember { mutableStateOf<String?>(null) }
        // The URL loading overlay starts visible only outside production mode. It is switched off
        // the first time the player reaches STATE_READY.
        var showUrlDebug = remember { mutableStateOf(!SecurityUtils.isProductionMode()) }

        // Track playback state and errors for the loading and error overlays
        LaunchedEffect(exoPlayer) {
            // The listener is added when the effect starts and is not removed. Its lifetime ends
            // when the player is released in onDispose.
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        showUrlDebug.value = false
                    }
                    // Natural end of playback closes the analytics session at once. The guard in
                    // endSession stops disposal from saving it a second time.
                    if (playbackState == Player.STATE_ENDED) endSession()
                }

                override fun onPlayerError(error: PlaybackException) {
                    // The message may be null, in which case the error overlay is not shown.
                    errorMessage.value = error.message
                }
            })
        }

        // An error overlay takes precedence: while a message is set, the loading overlay is
        // skipped, even if showUrlDebug is still true.
        errorMessage.value?.let { msg ->
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "⚠️ Stream Error", color = Color.Red, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(16.dp))
                    Text(text = msg, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } ?: run {
            if (showUrlDebug.value) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(16.dp))
                        Text("Loading stream...", color = Color.White, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(8.dp))
                        // The raw stream URL is printed only on this non-production loading
                        // overlay.
                        Text("URL: $streamUrl", color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        if (showResumeDialog.value) {
            // onDismissRequest does nothing, so the paused player waits until one of the two
            // buttons is pressed. With 125000 ms saved, min = 2 and sec = 5, so the text reads
            // "Continue from 2:05".
            AlertDialog(
                onDismissRequest = { /* don't close on outside tap */ },
                confirmButton = {
                    Button(onClick = {
                        resumeFromSaved(exoPlayer, savedPosition, showResumeDialog)
                    }) { Text("Sim") }
                },
                dismissButton = {
                    OutlinedButton(onClick = {
                        startFromBeginning(exoPlayer, showResumeDialog)
                    }) { Text("Não") }
                },
                title = { Text("Continuar reprodução?") },
                text = {
                    val min = (savedPosition / 1000 / 60).toInt()
                    val sec = (savedPosition / 1000 % 60).toInt()
                    Text("Continue from ${min}:${sec.toString().padStart(2, '0')} or start from beginning?")
                },
                containerColor = Color.DarkGray,
                titleContentColor = Color.White,
                textContentColor = Color.White
            )
        }
    }
}

/**
 * Writes with apply(), which is asynchronous, under the same "movie_<streamId>" key that is read
 * at screen entry. It is called from both the 10-second loop and onDispose.
 */
private fun savePlaybackPosition(
    enableResumeFeature: Boolean,
    exoPlayer: ExoPlayer,
    prefs: SharedPreferences,
    streamId: Int
) {
    // Only save position if resume feature is enabled
    if (enableResumeFeature) {
        // This is the player's current position in milliseconds.
        val pos = exoPlayer.currentPosition
        prefs.edit().putLong("movie_${streamId}", pos).apply()
    }
}

/**
 * Seeks to 0 and starts playback. Closing the dialog also sets showResumeDialog to false, so it is
 * not shown again during this composition.
 */
private fun startFromBeginning(exoPlayer: ExoPlayer, showResumeDialog: MutableState<Boolean>) {
    exoPlayer.seekTo(0L)
    exoPlayer.playWhenReady = true
    showResumeDialog.value = false
}

/**
 * Seeks to the position read at entry, not to the newest saved value. Playback then starts and the
 * dialog is hidden.
 */
private fun resumeFromSaved(exoPlayer: ExoPlayer, savedPosition: Long, showResumeDialog: MutableState<Boolean>) {
    exoPlayer.seekTo(savedPosition)
    exoPlayer.playWhenReady = true
    showResumeDialog.value = false
}

/**
 * Format bytes to human-readable string (KB, MB, GB)
 */
internal fun formatBytes(bytes: Long): String {
    // Uses decimal units of 1000, not 1024. Only GB keeps two decimals, while MB and KB are
    // rounded to whole numbers. For example, 1_234_567_890 gives "1.23 GB", 5_600 gives "6 KB",
    // and 999 gives "999 B".
    return when {
        // The branches are checked from the largest unit down, so the first threshold the value
        // reaches decides the unit.
        bytes >= 1_000_000_000 -> String.format("%.2f GB", bytes / 1_000_000_000.0)
        // Values from 1_000_000 up to 999_999_999 land here. For example, 999_600_000 formats as
        // "1000 MB" because of rounding.
        bytes >= 1_000_000 -> String.format("%.0f MB", bytes / 1_000_000.0)
        bytes >= 1_000 -> String.format("%.0f KB", bytes / 1_000.0)
        else -> "$bytes B"
    }
}
