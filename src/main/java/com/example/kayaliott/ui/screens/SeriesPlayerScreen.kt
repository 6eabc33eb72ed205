/*
 * Plays one episode of a series full screen and lets the viewer jump to another category, series,
 * season or episode without leaving the screen. Remembered state holders are handed to
 * loadSeasonEpisodes, loadCategorySeries and loadNewSeriesEpisodes, which fill them inside effects
 * or a coroutine, and the navigator panel reads them back. Picking an episode replaces streamUrl,
 * and because the player is keyed by that URL a fresh player is built for it. The player's
 * controller visibility drives whether the panel shows, unless the menu lock is on or a manual
 * close timer is still running.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.ui.components.QuickSeriesNavigatorPanel

import kotlinx.coroutines.launch

/**
 * Within this file it colours only the "Error" heading.
 */
private val FireOrange = Color(0xFFFF6B35)

/**
 * episodeId and episodeTitle only seed local state, so later switches change that state and not
 * these parameters; categoryId is the fallback category while none has been picked in the panel.
 */
@Composable
fun SeriesPlayerScreen(
    providerCode: String,
    categoryId: String, // This is the category being played
    seriesId: Int,
    episodeId: String,
    episodeTitle: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps a single ApiService and ProviderManager across recompositions instead of
    // building new ones on every pass.
    val apiService = remember { ApiService(context) }
    val providerManager = remember { ProviderManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    
    // While this is null a spinner is drawn in place of the player.
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The state object itself is kept, not just the delegate, so loadSeasonEpisodes can read and
    // write the current episode from outside the composable body.
    val currentEpisodeIdState = remember { mutableStateOf(episodeId) }
    var currentEpisodeId by currentEpisodeIdState
    var currentEpisodeTitle by remember { mutableStateOf(episodeTitle) }
    val currentEpisodeState = remember { mutableStateOf<GeoEpisode?>(null) }
    var currentEpisode by currentEpisodeState
    var showIcons by remember { mutableStateOf(true) }
    var showQuickNav by remember { mutableStateOf(false) }
    // Epoch milliseconds until which controller visibility may not reopen the panel; null means no
    // suppression is active.
    var quickNavManuallyClosedUntil by remember { mutableStateOf<Long?>(null) }
    // When true, showing or hiding the controls leaves showQuickNav as it is.
    var isMenuLocked by remember { mutableStateOf(false) }
    
    // Quick Navigator states
    val allCategories = remember { mutableStateOf(providerManager.getCategoriesForProvider(providerCode)) }
    // Null means the panel is browsing the categoryId parameter.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val seriesInCategory = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    // Null until a series is picked in the panel.
    val selectedSeriesId = remember { mutableStateOf<Int?>(null) }
    val isLoadingSeries = remember { mutableStateOf(false) }
    
    val allEpisodes = remember { mutableStateOf<List<GeoEpisode>>(emptyList()) }
    // Episodes grouped by season number, used by the panel's season and episode lists.
    val episodesBySeason = remember { mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap()) }
    val selectedSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val isLoadingEpisodes = remember { mutableStateOf(false) }
    
    // Load stream URL for the initial episode
    LaunchedEffect(Unit) {
        // Runs once, when currentEpisodeId still equals episodeId; later episode picks set
        // streamUrl directly and do not rerun this. isLoading is written only here, and it gates
        // the menu icon.
        isLoading = true
        // If the result is null, streamUrl stays null and the spinner keeps showing.
        val result = apiService.getEpisodeHlsUrl(currentEpisodeId)
        streamUrl = result
        isLoading = false
    }
    
    // Load episodes for current series
    LaunchedEffect(seriesId, providerCode) {
        // The flag is raised before provider initialisation, so the panel shows loading for that
        // wait too; the loader also receives the current episode holders and may update them.
        isLoadingEpisodes.value = true
        providerManager.initialize()
        loadSeasonEpisodes(providerManager, providerCode, seriesId, allEpisodes, episodesBySeason, selectedSeasonNumber,
            currentEpisodeIdState, currentEpisodeState, isLoadingEpisodes)
    }
    
    // Load categories
    LaunchedEffect(providerCode) {
        // Refreshes the list when providerCode changes, replacing the value read when the state
        // was created.
        allCategories.value = providerManager.getCategoriesForProvider(providerCode)
    }
    
    // Load series when category is selected
    LaunchedEffect(selectedCategoryId.value, categoryId, providerCode) {
        // The flag is set before loading so the panel shows loading at once; the load always
        // resets it.
        isLoadingSeries.value = true
        // Until the viewer picks a category, this loads the series of the categoryId parameter;
        // after picking "A", it loads "A". Because selectedCategoryId.value is a key, each pick
        // restarts this effect.
        val catId = selectedCategoryId.value ?: categoryId
        loadCategorySeries(providerManager, providerCode, catId, seriesInCategory, isLoadingSeries)
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RoyalBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // key(url) disposes the old player and builds a new one whenever the URL changes, so an
        // episode switch starts with fresh player state.
        streamUrl?.let { url ->
            key(url) {
                // A non-numeric episode id becomes streamId 0, while "123" becomes 123. While the
                // panel is open, the controller is kept from hiding itself.
                VideoPlayerScreen(
                    streamUrl = url,
                    movieTitle = currentEpisodeTitle,
                    streamId = currentEpisodeId.toIntOrNull() ?: 0,
                    contentType = "series",
                    contentId = seriesId,
                    showIconsOverride = showIcons,
                    onControllerVisibilityChange = { visible ->
                        showIcons = visible
                        
                        // Auto-trigger Quick Navigator when controls show, unless it was manually closed recently
                        if (!isMenuLocked) {
                            // Example: closed manually at time T, so the timer holds T+180000.
                            // Controls shown at T+60000 leave the panel hidden. Controls shown at
                            // T+200000 reopen it and clear the timer.
                            if (visible) {
                                val now = System.currentTimeMillis()
                                if (quickNavManuallyClosedUntil == null) {
                                    // Not manually closed, show Quick Navigator
                                    showQuickNav = true
                                } else if (now > quickNavManuallyClosedUntil!!) {
                                    // Manual close period elapsed, reset and show Quick Navigator
                                    showQuickNav = true
                                    // Clearing the timer means the next time the controls show,
                                    // the panel opens again without any time check.
                                    quickNavManuallyClosedUntil = null
                                }
                            } else {
                                // Hide Quick Navigator when controls hide
                                showQuickNav = false
                            }
                        }
                    },
                    disableControllerAutoHide = showQuickNav,
                    enableResumeFeature = true,
                    onBack = onBack
                )
            }
        } ?: run {
            // Shown until the first HLS URL arrives.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = RoyalGold)
            }
        }
        
        // Quick Series Navigator Panel
        if (showQuickNav) {
            // currentSeriesId stays the seriesId parameter even after another series is browsed.
            // Picking a category clears the series, season and episode selection so stale lists
            // are not shown. An episode with a null title gets a label such as "S2E5". Setting
            // streamUrl there rebuilds the keyed player.
            QuickSeriesNavigatorPanel(
                categories = allCategories.value,
                currentCategoryId = categoryId,
                selectedCategoryId = selectedCategoryId.value,
                seriesInCategory = seriesInCategory.value,
                selectedSeriesId = selectedSeriesId.value,
                currentSeriesId = seriesId,
                currentEpisodeId = currentEpisodeId,
                episodesBySeason = episodesBySeason.value,
                selectedSeasonNumber = selectedSeasonNumber.value,
                isLoadingSeriesList = isLoadingSeries.value,
                isLoadingEpisodes = isLoadingEpisodes.value,
                onCategorySelected = { catId ->
                    println("SeriesPlayerScreen: Switching to category $catId")
                    selectedCategoryId.value = catId
                    selectedSeriesId.value = null
                    selectedSeasonNumber.value = null
                    episodesBySeason.value = emptyMap()
                },
                onSeriesSelected = { seriesIdToSwitch ->
                    println("SeriesPlayerScreen: Switching to series $seriesIdToSwitch")
                    selectedSeriesId.value = seriesIdToSwitch
                    isLoadingEpisodes.value = true
                    scope.launch {
                        // The coroutine is tied to rememberCoroutineScope, so it is cancelled if
                        // the screen leaves composition. Only the browsing lists and loading flag
                        // are passed, so the playing episode is unchanged until an episode is
                        // picked.
                        loadNewSeriesEpisodes(providerManager, providerCode, seriesIdToSwitch, allEpisodes, episodesBySeason,
                            selectedSeasonNumber, isLoadingEpisodes)
                    }
                },
                onSeasonSelected = { seasonNum ->
                    selectedSeasonNumber.value = seasonNum
                    println("SeriesPlayerScreen: Selected season $seasonNum")
                },
                onEpisodeSelected = { episode ->
                    println("SeriesPlayerScreen: Switching to episode ${episode.episode_id}")
                    currentEpisodeId = episode.episode_id
                    currentEpisodeTitle = episode.title ?: "S${episode.season_number}E${episode.episode_number}"
                    currentEpisode = episode
                    selectedSeasonNumber.value = episode.season_number
                    // Get the stream URL for the selected episode
                    val episodeUrl = apiService.getEpisodeHlsUrl(episode.episode_id)
                    streamUrl = episodeUrl
                },
                isLocked = isMenuLocked,
                onLockToggle = {
                    isMenuLocked = !isMenuLocked
                    println("SeriesPlayerScreen: Menu lock toggled: $isMenuLocked")
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        
        // Top-left quick navigator toggle icon
        if (showIcons && !isLoading) {
            // The icon appears only while the controls are visible and after the first URL load
            // has finished.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                // Opening by hand clears any suppression timer. Closing by hand starts one, so the
                // panel does not pop back up at once on the next controller show.
                IconButton(
                    onClick = {
                        // Toggle quick navigator manually
                        if (showQuickNav) {
                            // Hide and set 3-minute timer
                            showQuickNav = false
                            // 3 * 60 * 1000 = 180000 ms from now.
                            quickNavManuallyClosedUntil = System.currentTimeMillis() + (3 * 60 * 1000)
                            println("SeriesPlayerScreen: Menu manually closed for 3 minutes")
                        } else {
                            // Show and clear timer
                            showQuickNav = true
                            quickNavManuallyClosedUntil = null
                            println("SeriesPlayerScreen: Menu manually opened")
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = "Quick Series Navigator",
                        tint = if (showQuickNav) RoyalGold else Color.White
                    )
                }
            }
        }
        
        // Error Message
        error?.let { errorMsg ->
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1a1a1a).copy(alpha = 0.95f)
            ) {
                // Error card with its message and a way out.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Error",
                        color = FireOrange,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = errorMsg,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Leaves the screen through the same onBack callback that the player receives.
                    Button(
                        onClick = onBack,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = RoyalGold,
                            contentColor = RoyalBlack
                        )
                    ) {
                        Text("Go Back")
                    }
                }
            }
        }
    }
}
