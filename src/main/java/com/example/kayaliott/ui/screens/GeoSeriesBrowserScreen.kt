/*
 * Pages through one provider category's series. A change to currentPage restarts a LaunchedEffect
 * that calls loadGeoSeriesPage with the series, hasNextPage and isLoading holders to fill. A
 * second effect watches the last visible row and bumps currentPage when the end of the loaded list
 * shows. isLoading does two jobs: it drives the spinners, and it stops the watcher from requesting
 * another page while one is in flight. Row taps go through SeriesClickHandler to onSeriesClick.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.ProviderColors

/**
 * One category's series, fifty a page; the next page loads when the last loaded series shows.
 */
@Composable
fun GeoSeriesBrowserScreen(
    categoryId: String,
    providerCode: String,
    categoryName: String,
    onSeriesClick: (GeoSeries) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val providerManager = remember { ProviderManager.getInstance(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    val series = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    // Pages start at 1. Changing this value is the only thing that triggers a load.
    val currentPage = remember { mutableIntStateOf(1) }
    val hasNextPage = remember { mutableStateOf(false) }
    // Starts true so the first frame shows the full-screen spinner instead of the empty-category
    // message.
    val isLoading = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    // The key is the holder object, which never changes, so the header is built once. It sees new
    // series through the holder, but onBack is the one captured on first composition.
    val header = remember(series) {
        GeoSeriesHeader(onBack, ProviderColors.getProviderColorSafe(providerCode), categoryName, ProviderColors.getProviderName(providerCode), series)
    }

    // Sets isLoading before awaiting, so the scroll watcher cannot ask for another page during
    // this load. initialize() runs before every page, not just the first.
    LaunchedEffect(currentPage.intValue) {
        isLoading.value = true
        providerManager.initialize()
        // Gets currentPage and the three holders, and writes its results into them.
        loadGeoSeriesPage(providerManager, providerCode, categoryId, currentPage, series, hasNextPage, isLoading)
    }

    // The next page is asked for once the last loaded series is on screen
    LaunchedEffect(listState) {
        // Emits the index of the last visible item whenever it changes. With 50 series loaded and
        // index 49 visible, 49 >= 49 holds, so page 2 is requested if hasNextPage is set and no
        // load is running.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            if (last != null && last >= series.value.size - 1 && hasNextPage.value && !isLoading.value) {
                // The increment restarts the loading effect above.
                currentPage.intValue++
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(RoyalBlack)) {
        header()
        // The full-screen spinner shows only while nothing is loaded yet. Once rows exist, later
        // page loads use the footer spinner instead.
        when {
            series.value.isEmpty() && isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = RoyalGold)
            }
            // Reached when loading has finished and the list is still empty.
            series.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No series in this category", color = Color.White)
            }
            else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                items(series.value) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = SeriesClickHandler(onSeriesClick, item)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null cover gives a null model, leaving only the DarkGold box behind
                        // the image slot.
                        AsyncImage(
                            model = item.cover?.let { routeManager.getFullImageUrl(it) },
                            contentDescription = item.name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.width(60.dp).height(90.dp).background(DarkGold)
                        )
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text(item.name, color = Color.White, fontWeight = FontWeight.Bold)
                            // listOfNotNull drops a missing year or genre, so a row may read "2019
                            // · ⭐ 8.1 · Drama" or just "⭐ 8.1".
                            Text(
                                listOfNotNull(item.year?.toString(), "⭐ ${item.rating}", item.genre).joinToString(" · "),
                                color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall
                            )
                            Text("${item.seasons_count} seasons · ${item.episodes_count} episodes", color = RoyalGold,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // An extra last item while a page loads. It sits after the rows, so its index is
                // one past the series.
                if (isLoading.value) item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = RoyalGold)
                    }
                }
            }
        }
    }
}
