/*
 * Renders a poster card's contents as layers inside a Box: the poster image fills the area, and a
 * rating badge, a verification check and a favorite button are drawn over it in the corners. Build
 * it with an item, a favorites manager and a shared boolean state, then call invoke during
 * composition. Tapping the button flips the shared state and copies the change into the manager,
 * chosen by stream_type. The heart icon redraws from that same state.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.ImageCacheManager

// Card content of a movie poster: image, rating badge, OMDB check and favorite toggle.
internal class MoviePosterCardContent(
    item1: StreamItem,
    favoritesManager1: FavoritesManager,
    isFavorited1: MutableState<Boolean>
) {
    val item: StreamItem = item1
    val favoritesManager: FavoritesManager = favoritesManager1
    /**
     * The caller owns this state. invoke reads it to pick the heart icon and writes it on tap, so
     * any other reader of the same state sees the toggle.
     */
    val isFavorited: MutableState<Boolean> = isFavorited1


    @Composable
    fun invoke(
        thisCard: ColumnScope
    ) {
        // Children are drawn in the order they are declared, so the image comes first and every
        // later element sits on top of it.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            val context = LocalContext.current
            // remember keeps one loader for this composition slot instead of fetching it again on
            // every recomposition.
            val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
            // poster_url is used before stream_icon. When both are null, fullImageUrl stays null
            // and getFullImageUrl is never called.
            val rawPosterUrl = item.poster_url ?: item.stream_icon
            val fullImageUrl = rawPosterUrl?.let {
                RouteConnectionManager.getInstance(context).getFullImageUrl(it)
            }
            AsyncImage(
                model = fullImageUrl,
                contentDescription = item.name,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Rating (if available)
            item.rating?.let { rating ->
                if (rating != "0" && rating.isNotEmpty()) {
                    // Shown only for a non-null rating that is neither empty nor exactly "0".
                    // "7.5" renders as "★ 7.5", but "0.0" is not filtered out and still shows.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
                    ) {
                        Text(
                            text = "★ $rating",
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),

                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
            }

            // OMDB verified indicator (top-left)
            if (item.stream_type == "movie" && item.omdb_found == true && item.validation_status == "VALID") {
                // All three conditions must hold: the item is a movie, omdb_found is true (null
                // counts as false) and validation_status is exactly "VALID".
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "OMDB Verified",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(18.dp),
                    tint = Color(0xFF4CAF50)
                )
            }

            // Favorite button overlay (bottom-end)
            val onFavoriteToggle: () -> Unit = remember(item, favoritesManager) {
                {
                    // The flag is flipped before the branch, so the check below reads the new
                    // value, and true means the item was just added.
                    isFavorited.value = !isFavorited.value
                    if (isFavorited.value) {
                        // Movies are stored with stream_icon rather than the poster_url shown in
                        // the image. Types other than "live" and "movie" flip the flag without
                        // calling the manager.
                        when (item.stream_type) {
                            "live" -> favoritesManager.addLiveChannel(item)
                            "movie" -> favoritesManager.addMovie(item.stream_id, item.name, item.stream_icon)
                        }
                    } else {
                        when (item.stream_type) {
                            "live" -> favoritesManager.removeLiveChannel(item.stream_id)
                            "movie" -> favoritesManager.removeMovie(item.stream_id)
                        }
                    }
                }
            }
            // The click handler comes from remember keyed on item and favoritesManager, so the
            // same lambda is reused until one of them changes.
            IconButton(
                onClick = onFavoriteToggle,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .size(32.dp)
            ) {
                // Reading isFavorited.value here subscribes this composition to the state, so a
                // tap recomposes the button and swaps the filled and outlined hearts.
                if (isFavorited.value) {
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = "Remove from favorites",
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(20.dp)
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.FavoriteBorder,
                        contentDescription = "Add to favorites",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    }
}
