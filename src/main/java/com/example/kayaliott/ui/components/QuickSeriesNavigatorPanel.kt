/*
 * Draws a floating panel with four columns: series categories, the series in a category, the
 * seasons of a series and the episodes of a season, plus a lock toggle in the category header. The
 * composable keeps no navigation state of its own. The caller passes in which category, series and
 * season are being viewed and which are current, and each row click is handed to an action object
 * built from the matching callback and that row's item. The season list and the episode list are
 * both derived from episodesBySeason and selectedSeasonNumber. Four effects scroll each list to
 * its viewed or current entry when the relevant inputs change.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.SeriesCategory

/**
 * Quick series navigator panel - floating panel with categories, series, seasons, and episodes
 * 
 * @param categories List of available series categories
 * @param currentCategoryId Current category ID (for highlighting)
 * @param selectedCategoryId Currently selected category ID (being viewed)
 * @param seriesInCategory List of series in the viewing category
 * @param selectedSeriesId Currently selected series ID (being viewed)
 * @param currentSeriesId Current series ID (for highlighting)
 * @param currentEpisodeId Current episode ID (for highlighting)
 * @param episodesBySeason Map of season numbers to episodes in the selected series
 * @param selectedSeasonNumber Currently selected season number
 * @param isLoadingSeriesList Whether series info is being fetched
 * @param isLoadingEpisodes Whether episodes are being loaded for selected series
 * @param onCategorySelected Callback when category is selected
 * @param onSeriesSelected Callback when series is selected
 * @param onSeasonSelected Callback when season is selected
 * @param onEpisodeSelected Callback when episode is selected
 * @param isLocked Whether navigation is locked
 * @param onLockToggle Callback to toggle navigation lock
 * @param modifier Modifier for positioning this panel
 */
@Composable
fun QuickSeriesNavigatorPanel(
    categories: List<SeriesCategory>,
    currentCategoryId: String?,
    selectedCategoryId: String?,
    seriesInCategory: List<GeoSeries>,
    selectedSeriesId: Int?,
    currentSeriesId: Int,
    currentEpisodeId: String,
    episodesBySeason: Map<Int, List<GeoEpisode>>,
    selectedSeasonNumber: Int?,
    isLoadingSeriesList: Boolean,
    isLoadingEpisodes: Boolean,
    onCategorySelected: (String) -> Unit,
    onSeriesSelected: (Int) -> Unit,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (GeoEpisode) -> Unit,
    isLocked: Boolean,
    onLockToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each column has its own list state, so it keeps its own scroll position across
    // recompositions and the effects below can scroll each column on its own.
    val categoryListState = rememberLazyListState()
    val seriesListState = rememberLazyListState()
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val episodeListScope = rememberCoroutineScope()
    
    // Season numbers of the selected series, sorted
    val seasonNumbers = remember(episodesBySeason) {
        // The map keys come in no guaranteed order, so they are sorted ascending; for example,
        // keys {3, 1, 2} give [1, 2, 3]. The result is recomputed only when a map that is not
        // equal to the previous one is passed in.
        episodesBySeason.keys.sorted()
    }
    
    // Episodes of the selected season
    val episodesForSelectedSeason = remember(selectedSeasonNumber, episodesBySeason) {
        // This is empty when no season is chosen or when the chosen number is not a key of the
        // map; for example, season 4 selected with keys [1, 2, 3] gives an empty list. The
        // episodes column uses the same emptiness to decide between its two empty messages.
        if (selectedSeasonNumber != null) {
            episodesBySeason[selectedSeasonNumber] ?: emptyList()
        } else {
            emptyList()
        }
    }
    
    // Auto-scroll to current category/series/season/episode when data loads
    
    LaunchedEffect(selectedCategoryId, currentCategoryId) {
        // The category being viewed wins over the current one, so after the user picks another
        // category the list follows that pick. When the chosen id is not in categories,
        // indexOfFirst returns -1 and nothing scrolls.
        val scrollCategoryId = selectedCategoryId ?: currentCategoryId
        val index = categories.indexOfFirst { it.category_id == scrollCategoryId }
        if (index >= 0) {
            // animateScrollToItem suspends, so if a key of this effect changes mid-animation, the
            // effect is cancelled and restarted with the new ids.
            categoryListState.animateScrollToItem(index)
        }
    }
    
    // This restarts when the viewed series changes or a new series list arrives, so the scroll can
    // happen once the list for a category has been passed in. With no viewed series it falls back
    // to currentSeriesId.
    LaunchedEffect(selectedSeriesId, seriesInCategory) {
        val scrollSeriesId = selectedSeriesId ?: currentSeriesId
        val index = seriesInCategory.indexOfFirst { it.id == scrollSeriesId }
        if (index >= 0) {
            seriesListState.animateScrollToItem(index)
        }
    }
    
    // This scrolls the seasons column to the chosen season's position in the sorted list; for
    // example, season 3 among [1, 2, 3] is index 2. It runs only when the selected number changes,
    // and a null selection leaves the scroll as it is.
    LaunchedEffect(selectedSeasonNumber) {
        if (selectedSeasonNumber != null) {
            val seasonIndex = seasonNumbers.indexOf(selectedSeasonNumber)
            if (seasonIndex >= 0) {
                seasonListState.animateScrollToItem(seasonIndex)
            }
        }
    }
    
    // Keyed on the derived episode list as well as the episode id, so switching seasons or
    // receiving episodes re-runs it. When the current episode is not in the shown season,
    // indexOfFirst gives -1 and nothing scrolls.
    LaunchedEffect(episodesForSelectedSeason, currentEpisodeId) {
        val episodeIndex = episodesForSelectedSeason.indexOfFirst { it.episode_id == currentEpisodeId }
        if (episodeIndex >= 0) {
            episodeListState.animateScrollToItem(episodeIndex)
        }
    }
    
    // The 650 dp width equals the sum of the four column widths (150 + 200 + 100 + 200), so the
    // columns fill the panel exactly. The height is 70% of the space offered. Only the end corners
    // are rounded, leaving the start edge square.
    Surface(
        modifier = modifier
            .width(650.dp)
            .fillMaxHeight(0.7f),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 16.dp,
            bottomEnd = 16.dp,
            bottomStart = 0.dp
        ),
        color = Color(0xFF1A1A1A).copy(alpha = 0.95f),
        tonalElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Categories column - narrow
            Column(
                modifier = Modifier
                    .width(150.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.3f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Single header with lock/unlock button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onLockToggle() }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "Categories",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The whole header row is clickable and calls onLockToggle. Within this
                    // function isLocked only picks which icon is shown; the row clicks below do
                    // not receive it.
                    Text(
                        if (isLocked) "🔒" else "🔓",
                        fontSize = 16.sp
                    )
                }
                
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                
                // Categories list - scrollable
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = categoryListState
                ) {
                    // A category is compared against both ids, so one row can be current and
                    // selected at the same time.
                    items(categories) { category ->
                        val isCurrent = category.category_id == currentCategoryId
                        val isSelected = category.category_id == selectedCategoryId
                        
                        // The click is handed to a CategorySelectAction built from the callback
                        // and this row's category. It is not passed as a lambda.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = CategorySelectAction(onCategorySelected, category))
                                .background(
                                    when {
                                        // Selected is checked first, so a row that is both
                                        // selected and current gets alpha 0.3 rather than 0.15.
                                        // Rows that are neither stay transparent.
                                        isSelected -> Color(0xFFD4AF37).copy(alpha = 0.3f)
                                        isCurrent -> Color(0xFFD4AF37).copy(alpha = 0.15f)
                                        else -> Color.Transparent
                                    }
                                )
                        ) {
                            // Only the selected flag is passed to the content; the current-row
                            // tint comes from the Box background alone.
                            CategoryItemContent(category, isSelectedCategory = isSelected)
                        }
                        
                        HorizontalDivider(
                            modifier = Modifier.fillMaxWidth(),
                            thickness = 0.5.dp,
                            color = Color.White.copy(alpha = 0.1f)
                        )
                    }
                }
            }
            
            // Series column - medium width
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.2f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Series",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                
                // Series list content - scrollable or loading/empty state
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Loading is checked before emptiness, so the spinner shows even while a
                    // non-empty series list is still passed in. "No series" appears only when
                    // loading is false and the list is empty.
                    when {
                        isLoadingSeriesList -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFFD4AF37)
                                )
                            }
                        }
                        seriesInCategory.isEmpty() -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "No series",
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        else -> {
                            // The list fills the weighted box below the header and is composed
                            // only when the series are neither loading nor empty.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = seriesListState
                            ) {
                                // Series ids are compared with currentSeriesId, which is never
                                // null, and with selectedSeriesId, which may be null. When
                                // selectedSeriesId is null, no row counts as selected.
                                items(seriesInCategory) { series ->
                                    val isCurrent = series.id == currentSeriesId
                                    val isSelected = series.id == selectedSeriesId
                                
                                    // This uses the same tint rule as categories: selected (0.3)
                                    // wins over current (0.15). The click goes through a
                                    // SeriesSelectAction built from onSeriesSelected and this
                                    // series.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(onClick = SeriesSelectAction(onSeriesSelected, series))
                                            .background(
                                                when {
                                                    isSelected -> Color(0xFFD4AF37).copy(alpha = 0.3f)
                                                    isCurrent -> Color(0xFFD4AF37).copy(alpha = 0.15f)
                                                    else -> Color.Transparent
                                                }
                                            )
                                    ) {
                                        SeriesItemContent(series, isSelectedSeries = isSelected)
                                    }
                                    
                                    HorizontalDivider(
                                        modifier = Modifier.fillMaxWidth(),
                                        thickness = 0.5.dp,
                                        color = Color.White.copy(alpha = 0.1f)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            
            // Seasons column - narrow width (between Series and Episodes)
            Column(
                modifier = Modifier
                    .width(100.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.15f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Seasons",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                
                // Seasons list content - scrollable or empty state
                if (seasonNumbers.isEmpty()) {
                    // The seasons column has no loading flag of its own. Whenever episodesBySeason
                    // is empty, including while isLoadingEpisodes is true, it shows "No seasons".
                    // This box fills the rest of the column instead of taking weight.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "No seasons",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                    }
                } else {
                    // weight(1f) lets the list take the height left under the header and divider.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = seasonListState
                    ) {
                        // Rows follow the ascending order of seasonNumbers, which is the order the
                        // season scroll effect indexes into.
                        items(seasonNumbers) { seasonNumber ->
                            val isSelected = seasonNumber == selectedSeasonNumber
                            // The keys come from the same map, so the lookup finds a list; the ?:
                            // 0 only satisfies nullability.
                            val episodeCount = episodesBySeason[seasonNumber]?.size ?: 0
                            
                            // Seasons get only the selected tint, because no current-season value
                            // is passed in to compare against.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = SeasonSelectAction(onSeasonSelected, seasonNumber))
                                    .background(
                                        if (isSelected) Color(0xFFD4AF37).copy(alpha = 0.3f)
                                        else Color.Transparent
                                    )
                            ) {
                                // SeasonLabelContent is built from the number, the selection flag
                                // and the count, and its result is invoked at once to draw the
                                // label inside the row.
                                SeasonLabelContent(seasonNumber, isSelected, episodeCount)()
                            }
                            
                            HorizontalDivider(
                                modifier = Modifier.fillMaxWidth(),
                                thickness = 0.5.dp,
                                color = Color.White.copy(alpha = 0.1f)
                            )
                        }
                    }
                }
            }
            
            // Episodes column - episodes of the selected season
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.1f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "Episodes",
                        color = Color(0xFFD4AF37),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The count badge appears only when the selected season has episodes, so it is
                    // hidden in both the "Select a season" and "No episodes" states. It can still
                    // show beside the spinner while isLoadingEpisodes is true and the list is not
                    // empty.
                    if (episodesForSelectedSeason.isNotEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFD4AF37).copy(alpha = 0.2f)
                        ) {
                            // EpisodeCountContent is given the season's list, and its result is
                            // invoked at once inside the badge surface.
                            EpisodeCountContent(episodesForSelectedSeason)()
                        }
                    }
                }
                
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD4AF37).copy(alpha = 0.3f)
                )
                
                // Episodes list content - season's episodes or loading/empty state
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    when {
                        // As in the series column, loading is checked first, so the spinner
                        // replaces both the list and the empty messages.
                        isLoadingEpisodes -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = Color(0xFFD4AF37)
                                )
                            }
                        }
                        episodesForSelectedSeason.isEmpty() -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // A null season and a season with no episodes both give an
                                    // empty list, so this check separates them. With no season
                                    // chosen the text prompts for one; otherwise it reads "No
                                    // episodes".
                                    Text(
                                        if (selectedSeasonNumber == null) "Select a season" else "No episodes",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                        else -> {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize(),
                                state = episodeListState
                            ) {
                                // Episodes keep the order of the list stored in the map for this
                                // season; no sorting happens here.
                                items(episodesForSelectedSeason) { episode ->
                                    val isCurrent = episode.episode_id == currentEpisodeId
                                    
                                    // For seasons after the first, episode numbers of 100 or more
                                    // are cut to their last two digits. For example, season 2
                                    // episode 203 shows as 3 and season 3 episode 1250 as 50.
                                    // Season 1 episode 105 stays 105, and so does season 2 episode
                                    // 7.
                                    val episodeNumber = if (episode.season_number > 1 && episode.episode_number >= 100) {
                                        episode.episode_number % 100
                                    } else {
                                        episode.episode_number
                                    }
                                    
                                    // Padding is applied after clickable and background, so both
                                    // the click area and the tint cover the padded space. The
                                    // current episode gets only the 0.15 tint, since episodes have
                                    // no selected state. The click goes through an
                                    // EpisodeSelectAction built from onEpisodeSelected and this
                                    // episode.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(onClick = EpisodeSelectAction(onEpisodeSelected, episode))
                                            .background(
                                                if (isCurrent) Color(0xFFD4AF37).copy(alpha = 0.15f)
                                                else Color.Transparent
                                            )
                                            .padding(12.dp)
                                    ) {
                                        Column {
                                            // A null title falls back to "Episode" plus the
                                            // shortened number; for example, season 2 episode 203
                                            // gives "Episode 3". maxLines = 1 keeps the title to a
                                            // single line.
                                            Text(
                                                text = episode.title ?: "Episode $episodeNumber",
                                                color = Color.White,
                                                fontSize = 11.sp,
                                                maxLines = 1
                                            )
                                            // For the current episode, the second line says
                                            // "Playing" in green instead of showing the season and
                                            // episode line.
                                            if (isCurrent) {
                                                Row(
                                                    modifier = Modifier.padding(top = 4.dp),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                                ) {
                                                    Text(
                                                        "Playing",
                                                        color = Color(0xFF4CAF50),
                                                        fontSize = 9.sp
                                                    )
                                                }
                                            } else {
                                                // The season number is shown as is, while the
                                                // episode number is the shortened one. With duration
                                                // "45:00", season 2 episode 203 reads "S2E3 •
                                                // 45:00". A null duration leaves the bullet with
                                                // nothing after it.
                                                Text(
                                                    text = "S${episode.season_number}E$episodeNumber • ${episode.duration ?: ""}",
                                                    color = Color.White.copy(alpha = 0.6f),
                                                    fontSize = 9.sp,
                                                    maxLines = 1,
                                                    modifier = Modifier.padding(top = 2.dp)
                                                )
                                            }
                                        }
                                    }
                                    
                                    // A thin divider is drawn under every episode row, including
                                    // the last one.
                                    HorizontalDivider(
                                        modifier = Modifier.fillMaxWidth(),
                                        thickness = 0.5.dp,
                                        color = Color.White.copy(alpha = 0.1f)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
