/*
 * Lays out StreamItems as grid cards or list rows and picks a grid column count from screen width.
 * A grid card reads its favorite flag once from FavoritesManager: from the movie set when
 * stream_type is movie, from the live-channel set otherwise. It then hands the manager and that
 * state holder to MoviePosterCardContent together with the poster box's column scope.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.StreamItem

/**
 * Grid columns for the screen width, with the category grid's breakpoints.
 */
@Composable
fun getResponsiveGridColumns(): Int {
    // The width comes from the current configuration, so a rotation recomposes with a new count.
    // Example: 720 dp gives 5, and exactly 600 dp also gives 5.
    val screenWidth = LocalConfiguration.current.screenWidthDp
    return when {
        screenWidth < 600 -> 3 // Phone: 3 columns
        screenWidth < 900 -> 5 // Small tablet: 5 columns
        screenWidth < 1200 -> 6 // Large tablet: 6 columns
        else -> 8 // TV: 8 columns
    }
}

/**
 * A grid card: the poster with its badges and favorite heart (MoviePosterCardContent), then the
 * name. Live channels get square logos, movies portrait posters.
 */
@Composable
fun ContentGridItem(item: StreamItem, onItemClick: (StreamItem) -> Unit, contentType: Int) {
    val context = LocalContext.current
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    // Keyed on stream_id, so a slot reused for another item reads its flag afresh.
    val isFavorited = remember(item.stream_id) {
        mutableStateOf(
            if (item.stream_type == "movie") favoritesManager.isMovieFavorited(item.stream_id)
            else favoritesManager.isLiveChannelFavorited(item.stream_id)
        )
    }
    Card(modifier = Modifier.fillMaxWidth().clickable { onItemClick(item) }) {
        // contentType 0 gives a square box and any other value a 2:3 box; a 120 dp wide card is
        // then 180 dp tall.
        Column(modifier = Modifier.fillMaxWidth().aspectRatio(if (contentType == 0) 1f else 2f / 3f)) {
            MoviePosterCardContent(item, favoritesManager, isFavorited).invoke(this)
        }
        Text(
            text = item.name,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(6.dp)
        )
    }
}

/**
 * A list row with the item's name.
 */
@Composable
fun ContentListItem(item: StreamItem, onItemClick: (StreamItem) -> Unit) {
    // clickable comes before padding, so the 16 dp padding is part of the tap area.
    Text(
        text = item.name,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth().clickable { onItemClick(item) }.padding(16.dp)
    )
    HorizontalDivider()
}
