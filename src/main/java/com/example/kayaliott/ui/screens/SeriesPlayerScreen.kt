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

private val RoyalGold = Color(0xFFD4AF37)
private val DarkGold = Color(0xFFB8860B)
private val FireOrange = Color(0xFFFF6B35)
private val RoyalBlack = Color(0xFF0A0A0A)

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
    val apiService = remember { ApiService(context) }
    val providerManager = remember { ProviderManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var currentEpisodeId by remember { mutableStateOf(episodeId) }
    var currentEpisodeTitle by remember { mutableStateOf(episodeTitle) }
    var currentEpisode by remember { mutableStateOf<GeoEpisode?>(null) }
    var showIcons by remember { mutableStateOf(true) }
    var showQuickNav by remember { mutableStateOf(false) }
    var quickNavManuallyClosedUntil by remember { mutableStateOf<Long?>(null) }
    var isMenuLocked by remember { mutableStateOf(false) }
    
    // Quick Navigator states
    val allCategories = remember { mutableStateOf(providerManager.getCategoriesForProvider(providerCode)) }
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val seriesInCategory = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    val selectedSeriesId = remember { mutableStateOf<Int?>(null) }
    val isLoadingSeries = remember { mutableStateOf(false) }
    
    val allEpisodes = remember { mutableStateOf<List<GeoEpisode>>(emptyList()) }
    val episodesBySeason = remember { mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap()) }
    val selectedSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val isLoadingEpisodes = remember { mutableStateOf(false) }
    
    // Load stream URL for the initial episode
    LaunchedEffect(Unit) {
        // Runs once per composition entry. Later episode switches set streamUrl directly and never
        // set isLoading again.
        isLoading = true
        val result = apiService.getEpisodeHlsUrl(currentEpisodeId)
        streamUrl = result
        isLoading = false
    }
    
    // Load episodes for current series
    LaunchedEffect(seriesId, providerCode) {
        isLoadingEpisodes.value = true
        // The load runs in the screen's scope, not the effect's own coroutine, so a change of key
        // does not cancel it. Overlapping loads can finish in any order, and the last one to
        // finish wins.
        scope.launch {
            try {
                val episodes = providerManager.getSeriesEpisodes(providerCode, seriesId)
                allEpisodes.value = episodes
                episodesBySeason.value = episodes.groupBy { it.season_number }
                // Matches on currentEpisodeId, which may already differ from the episodeId
                // argument if an episode was picked before this load finished.
                currentEpisode = episodes.find { it.episode_id == currentEpisodeId }
                // Opens the season holding the current episode. If that episode is not in the
                // list, it falls back to the lowest season number, or null when there are no
                // episodes.
                selectedSeasonNumber.value = currentEpisode?.season_number ?: episodesBySeason.value.keys.minOrNull()
            } finally {
                isLoadingEpisodes.value = false
            }
        }
    }
    
    // Load categories
    LaunchedEffect(providerCode) {
        allCategories.value = providerManager.getCategoriesForProvider(providerCode)
    }
    
    // Load series when category is selected
    LaunchedEffect(selectedCategoryId.value, categoryId, providerCode) {
        // The flag is set before launching so the panel shows loading at once. The finally block
        // always resets it.
        isLoadingSeries.value = true
        // With no category chosen in the panel, this falls back to the category being played.
        val catId = selectedCategoryId.value ?: categoryId
        // As with the episode load, this is detached from the effect. A slower earlier category
        // fetch can overwrite a newer result.
        scope.launch {
            try {
                seriesInCategory.value = providerManager.getSeriesByCategory(providerCode, catId)
            } finally {
                isLoadingSeries.value = false
            }
        }
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RoyalBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // A null URL shows a spinner in place of the player. It also stays null if the lookup
        // returns null.
        streamUrl?.let { url ->
            key(url) {
                VideoPlayerScreen(
                    streamUrl = url,
                    title = currentEpisodeTitle,
                    movieId = currentEpisodeId.toIntOrNull() ?: 0,
                    contentType = "series",
                    seriesId = seriesId,
                    controlsVisible = showIcons,
                    onControlsVisibilityChange = { visible ->
                        showIcons = visible
                        
                        // Auto-trigger Quick Navigator when controls show, unless it was manually closed recently
                        if (!isMenuLocked) {
                            // Auto show and hide only run while the menu is unlocked. When locked,
                            // the panel keeps its state however the controls toggle.
                            if (visible) {
                                val now = System.currentTimeMillis()
                                // A null deadline means no manual close is in force. A deadline
                                // that has passed is cleared so later visibility changes skip the
                                // time check. While the deadline is still ahead, showing the
                                // controls leaves the panel as it was.
                                if (quickNavManuallyClosedUntil == null) {
                                    // Not manually closed, show Quick Navigator
                                    showQuickNav = true
                                } else if (now > quickNavManuallyClosedUntil!!) {
                                    // Manual close period elapsed, reset and show Quick Navigator
                                    showQuickNav = true
                                    // Clearing the deadline here stops an old close from being
                                    // compared again. The next manual close starts a fresh
                                    // three-minute window.
                                    quickNavManuallyClosedUntil = null
                                }
                            } else {
                                // Hide Quick Navigator when controls hide
                                showQuickNav = false
                            }
                        }
                    },
                    quickNavigatorVisible = showQuickNav,
                    isSeries = true,
                    onBack = onBack
                )
            }
        } ?: run {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = RoyalGold)
            }
        }
        
        // Quick Series Navigator Panel
        if (showQuickNav) {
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
                isLoadingSeries = isLoadingSeries.value,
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
                        try {
                            val episodes = providerManager.getSeriesEpisodes(providerCode, seriesIdToSwitch)
                            allEpisodes.value = episodes
                            episodesBySeason.value = episodes.groupBy { it.season_number }
                            // A newly browsed series opens at its lowest season number. Its
                            // episodes replace the panel's list, but the series being played stays
                            // the same.
                            selectedSeasonNumber.value = episodesBySeason.value.keys.minOrNull()
                        } finally {
                            isLoadingEpisodes.value = false
                        }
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
                isMenuLocked = isMenuLocked,
                onMenuLockToggle = {
                    isMenuLocked = !isMenuLocked
                    println("SeriesPlayerScreen: Menu lock toggled: $isMenuLocked")
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        
        // Top-left quick navigator toggle icon
        if (showIcons && !isLoading) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                IconButton(
                    onClick = {
                        // Toggle quick navigator manually
                        if (showQuickNav) {
                            // Hide and set 3-minute timer
                            showQuickNav = false
                            // Sets a wall-clock deadline 180,000 ms (3 × 60 × 1000) ahead.
                            // Auto-show stays suppressed until System.currentTimeMillis() passes
                            // this value, so a device clock change can shorten or stretch the
                            // pause.
                            quickNavManuallyClosedUntil = System.currentTimeMillis() + (3 * 60 * 1000)
                            println("SeriesPlayerScreen: Menu manually closed for 3 minutes")
                        } else {
                            // Show and clear timer
                            showQuickNav = true
                            // Opening by hand clears any pending close window, so auto-show
                            // resumes normally after the next close.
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
