/*
 * Shows one series: a header, a favorite toggle, season chips and the chosen season's episodes. On
 * entry it loads the series' episodes and its category's series list through ProviderManager, then
 * picks this series out of that list by id. That match fills the header, enables the favorite
 * toggle and supplies the cover for the enlarged-poster dialog. The dialog shows whenever
 * showEnlargedImage is true; that flag is also passed to the header.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.network.RouteConnectionManager

/**
 * A series' header (SeriesDetailScreenItemContent), its favorite, its seasons and the chosen
 * season's episodes; an episode click goes to onEpisodeClick.
 */
@Composable
fun SeriesDetailScreen(
    providerCode: String,
    categoryId: String,
    seriesId: Int,
    seriesName: String,
    onBack: () -> Unit,
    onEpisodeClick: (GeoEpisode) -> Unit
) {
    val context = LocalContext.current
    val providerManager = remember { ProviderManager.getInstance(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    val showEnlargedImage = remember { mutableStateOf(false) }
    // Stays null until the category list is loaded and searched. While null, favorite taps do
    // nothing.
    val seriesData = remember { mutableStateOf<GeoSeries?>(null) }
    val seriesInCategory = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    val isLoadingSeries = remember { mutableStateOf(true) }
    val allEpisodes = remember { mutableStateOf<List<GeoEpisode>>(emptyList()) }
    // Episodes keyed by season number. The chips are built from this map's keys.
    val episodesBySeason = remember { mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap()) }
    // While null, the lookup in the episode list finds nothing and no episodes show.
    val selectedSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val isLoadingEpisodes = remember { mutableStateOf(true) }
    // Read once, on first composition. After that it changes only through the favorite button.
    val isFavorited = remember { mutableStateOf(favoritesManager.isSeriesFavorited(seriesId)) }
    // Built once with the holders, so the header follows their values. seriesName is the one from
    // first composition.
    val header = remember { SeriesDetailScreenItemContent(showEnlargedImage, seriesData, context, routeManager, seriesName) }

    // Restarts when providerCode or seriesId changes; categoryId is not a key. The steps run in
    // order, so the header's series data waits for both loads.
    LaunchedEffect(providerCode, seriesId) {
        providerManager.initialize()
        loadNewSeriesEpisodes(providerManager, providerCode, seriesId, allEpisodes, episodesBySeason, selectedSeasonNumber, isLoadingEpisodes)
        loadCategorySeries(providerManager, providerCode, categoryId, seriesInCategory, isLoadingSeries)
        // find returns null if the series is not in the category list, leaving the header without
        // data and the favorite button inert.
        seriesData.value = seriesInCategory.value.find { it.id == seriesId }
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(RoyalBlack)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Text(seriesName, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The state is reread from FavoritesManager after adding or removing, not just
                // flipped, so the icon matches what was stored.
                IconButton(onClick = {
                    val series = seriesData.value ?: return@IconButton
                    if (isFavorited.value) favoritesManager.removeSeries(seriesId)
                    else favoritesManager.addSeries(series, providerCode, categoryId)
                    isFavorited.value = favoritesManager.isSeriesFavorited(seriesId)
                }) {
                    // Filled pink heart when favorited, white outline otherwise.
                    Icon(
                        if (isFavorited.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (isFavorited.value) "Remove from favorites" else "Add to favorites",
                        tint = if (isFavorited.value) Color(0xFFE91E63) else Color.White
                    )
                }
            }
        }
        // invoke is called in the header's scope, so it renders inside this list item.
        item { with(header) { invoke() } }
        item {
            LazyRow(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per season, in the map's key order. Picking one only changes
                // selectedSeasonNumber.
                items(episodesBySeason.value.keys.toList()) { season ->
                    FilterChip(
                        selected = season == selectedSeasonNumber.value,
                        onClick = { selectedSeasonNumber.value = season },
                        label = { Text("Season $season", color = Color.White) }
                    )
                }
            }
            // Shown below the chips while episodes load.
            if (isLoadingEpisodes.value) CircularProgressIndicator(color = RoyalGold, modifier = Modifier.padding(16.dp))
        }
        // orEmpty turns a missing season, or a null selection, into an empty list.
        items(episodesBySeason.value[selectedSeasonNumber.value].orEmpty()) { episode ->
            Column(modifier = Modifier.fillMaxWidth().clickable { onEpisodeClick(episode) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // A missing title becomes "Episode N", e.g. "3. Episode 3".
                Text("${episode.episode_number}. ${episode.title ?: "Episode ${episode.episode_number}"}", color = Color.White)
                // Rows without a duration show no second line.
                episode.duration?.let { Text("$it min", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    if (showEnlargedImage.value) {
        Dialog(onDismissRequest = { showEnlargedImage.value = false }) {
            // Tapping the image closes the dialog, as does dismissing it from outside.
            Box(modifier = Modifier.fillMaxWidth().clickable { showEnlargedImage.value = false }) {
                // With no series data or no cover the model is null and nothing loads.
                AsyncImage(
                    model = seriesData.value?.cover?.let { routeManager.getFullImageUrl(it) },
                    contentDescription = "Enlarged poster",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
