/*
 * Shows the user's saved live channels, movies and series in three tabs, each with a count, and
 * lets the user open or remove an item. FavoritesScreen reads the three lists from a
 * FavoritesManager instance into Compose state and picks one list by the selected tab. It shows
 * either EmptyFavoritesMessage or FavoritesGrid, and the grid draws one FavoriteCard per item. A
 * card's cover path goes through RouteConnectionManager.getFullImageUrl before Coil loads it.
 * Removing an item calls the manager first and then reads the list back into state, which redraws
 * the counts and the grid.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.network.RouteConnectionManager

// Colors
internal val RoyalGold = Color(0xFFD4AF37)
internal val DarkGold = Color(0xFFB8860B)
/**
 * Background of the content area below the tab row.
 */
internal val RoyalBlack = Color(0xFF0A0A0A)
/**
 * Private tint for the filled heart on each card.
 */
private val HeartRed = Color(0xFFE91E63)

/**
 * Hosts the tab row and content area, and turns a tapped favorite into the matching navigation
 * callback. Each callback gets favorite.id converted with toInt. The movie callback also gets the
 * possibly null cover URL. The series callback also gets the possibly null provider code and
 * category id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onLiveChannelClick: (channelId: Int, channelName: String) -> Unit,
    onMovieClick: (movieId: Int, movieName: String, movieCoverUrl: String?) -> Unit,
    onSeriesClick: (seriesId: Int, seriesName: String, providerCode: String?, categoryId: String?) -> Unit
) {
    val context = LocalContext.current
    // Wrapped in remember so getInstance runs once while this screen stays in composition, not on
    // every recomposition.
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    
    // Only the three Tab handlers assign this, so it stays in 0..2. The indicator indexes
    // tabPositions with it, and the content when has no other branch.
    var selectedSubTab by remember { mutableIntStateOf(0) } // 0=Live, 1=Movies, 2=Series
    // Read during the first composition, so every tab label shows its count before the
    // LaunchedEffect below has run.
    var favoriteLiveChannels by remember { mutableStateOf(favoritesManager.getFavoriteLiveChannels()) }
    var favoriteMovies by remember { mutableStateOf(favoritesManager.getFavoriteMovies()) }
    var favoriteSeries by remember { mutableStateOf(favoritesManager.getFavoriteSeries()) }
    
    // Reload favorites whenever the sub-tab changes
    LaunchedEffect(selectedSubTab) {
        // The effect runs on first composition and again on each tab change, and it reloads all
        // three lists, not just the selected one. Switching from Live TV to Movies therefore also
        // refreshes the Live TV and Series counts, so changes made elsewhere in the app are picked
        // up.
        favoriteLiveChannels = favoritesManager.getFavoriteLiveChannels()
        favoriteMovies = favoritesManager.getFavoriteMovies()
        favoriteSeries = favoritesManager.getFavoriteSeries()
    }
    
    // The tab row sits on top, and the black content box fills the rest of the height.
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Sub-tabs
        ScrollableTabRow(
            selectedTabIndex = selectedSubTab,
            modifier = Modifier.fillMaxWidth(),
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = RoyalGold,
            edgePadding = 4.dp,
            indicator = { tabPositions ->
                with(TabRowDefaults) {
                    // tabPositions holds one entry per Tab, three here, so the indicator slides
                    // under whichever tab selectedSubTab names.
                    SecondaryIndicator(
                        Modifier.tabIndicatorOffset(tabPositions[selectedSubTab]),
                        color = RoyalGold
                    )
                }
            }
        ) {
            // The count is read from the state list, so removing an item relabels the tab. For
            // example, three channels minus one shows "Live TV (2)".
            Tab(
                selected = selectedSubTab == 0,
                onClick = { selectedSubTab = 0 },
                text = { 
                    Text(
                        text = "Live TV (${favoriteLiveChannels.size})"
                    ) 
                }
            )
            Tab(
                selected = selectedSubTab == 1,
                onClick = { selectedSubTab = 1 },
                text = { 
                    Text(
                        text = "Movies (${favoriteMovies.size})"
                    ) 
                }
            )
            Tab(
                selected = selectedSubTab == 2,
                onClick = { selectedSubTab = 2 },
                text = { 
                    Text(
                        text = "Series (${favoriteSeries.size})"
                    ) 
                }
            )
        }
        
        // Content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(RoyalBlack)
        ) {
            // Each branch shows its empty message when its list is empty and its grid otherwise.
            // Removing the last item empties the state list, and the next recomposition swaps the
            // grid for the message.
            when (selectedSubTab) {
                0 -> {
                    // Live Channels
                    if (favoriteLiveChannels.isEmpty()) {
                        EmptyFavoritesMessage(
                            icon = "📺",
                            message = "No favorite channels yet",
                            subtitle = "Add channels from Live TV"
                        )
                    } else {
                        // The removal lambda deletes the item through the manager and then assigns
                        // a fresh list to state. The reassignment is what triggers recomposition,
                        // because the manager call alone changes nothing Compose observes.
                        FavoritesGrid(
                            favorites = favoriteLiveChannels,
                            onItemClick = { favorite ->
                                onLiveChannelClick(favorite.id.toInt(), favorite.name)
                            },
                            onRemoveFavorite = { favorite ->
                                favoritesManager.removeLiveChannel(favorite.id.toInt())
                                favoriteLiveChannels = favoritesManager.getFavoriteLiveChannels()
                            },
                            routeManager = routeManager
                        )
                    }
                }
                1 -> {
                    // Movies
                    if (favoriteMovies.isEmpty()) {
                        EmptyFavoritesMessage(
                            icon = "🎬",
                            message = "No favorite movies yet",
                            subtitle = "Add movies from Movies section"
                        )
                    } else {
                        // Same pattern as live channels, but the click also forwards coverUrl,
                        // which may be null.
                        FavoritesGrid(
                            favorites = favoriteMovies,
                            onItemClick = { favorite ->
                                onMovieClick(favorite.id.toInt(), favorite.name, favorite.coverUrl)
                            },
                            onRemoveFavorite = { favorite ->
                                favoritesManager.removeMovie(favorite.id.toInt())
                                favoriteMovies = favoritesManager.getFavoriteMovies()
                            },
                            routeManager = routeManager
                        )
                    }
                }
                2 -> {
                    // Series
                    if (favoriteSeries.isEmpty()) {
                        EmptyFavoritesMessage(
                            icon = "📽️",
                            message = "No favorite series yet",
                            subtitle = "Add series from Series section"
                        )
                    } else {
                        // Series clicks forward providerCode and categoryId as they are stored on
                        // the favorite, including null.
                        FavoritesGrid(
                            favorites = favoriteSeries,
                            onItemClick = { favorite ->
                                onSeriesClick(
                                    favorite.id.toInt(), 
                                    favorite.name,
                                    favorite.providerCode,
                                    favorite.categoryId
                                )
                            },
                            onRemoveFavorite = { favorite ->
                                favoritesManager.removeSeries(favorite.id.toInt())
                                favoriteSeries = favoritesManager.getFavoriteSeries()
                            },
                            routeManager = routeManager
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out the favorites in a fixed-column grid and binds each card's click and remove actions to
 * its own item. The routeManager is passed down so cards can resolve cover URLs.
 */
@Composable
private fun FavoritesGrid(
    favorites: List<FavoritesManager.FavoriteItem>,
    onItemClick: (FavoritesManager.FavoriteItem) -> Unit,
    onRemoveFavorite: (FavoritesManager.FavoriteItem) -> Unit,
    routeManager: RouteConnectionManager
) {
    // The column count depends on the screen width in dp. Below 600 it is 2, from 600 to 899 it is
    // 4, and from 900 up it is 6. A 720dp wide screen therefore gets 4 columns.
    val columns = if (LocalConfiguration.current.screenWidthDp < 600) 2 else if (LocalConfiguration.current.screenWidthDp < 900) 4 else 6
    
    // Fixed columns split the width evenly after 8dp of outer padding and 8dp gaps between cells.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One card per favorite. Each lambda captures its own favorite, so the shared callbacks
        // know which item was tapped.
        items(favorites) { favorite ->
            FavoriteCard(
                favorite = favorite,
                onClick = { onItemClick(favorite) },
                onRemove = { onRemoveFavorite(favorite) },
                routeManager = routeManager
            )
        }
    }
}

/**
 * Draws a poster-like card with the cover image or an emoji placeholder, the name below it, and a
 * heart button at the top right that removes the item.
 */
@Composable
private fun FavoriteCard(
    favorite: FavoritesManager.FavoriteItem,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    routeManager: RouteConnectionManager
) {
    val context = LocalContext.current
    
    // aspectRatio is width divided by height. A 170dp wide cell gets a card about 250dp tall. The
    // whole card is clickable and opens the item.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.68f) // Roughly 2:3 poster ratio
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.05f)
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        // The Box stacks the heart button on top of the image and name column.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Image or placeholder
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // A null or blank cover goes straight to the placeholder. Any other value is
                    // expanded by getFullImageUrl, and the result is given to Coil with a
                    // crossfade.
                    if (!favorite.coverUrl.isNullOrBlank()) {
                        val fullImageUrl = routeManager.getFullImageUrl(favorite.coverUrl)
                        val imageRequest = ImageRequest.Builder(context)
                            .data(fullImageUrl)
                            .crossfade(true)
                            .build()
                            
                        // Crop fills the image area without letterboxing. Only the top corners are
                        // clipped so they match the card's 8dp rounding.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = favorite.name,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Placeholder with emoji
                        val emoji = when (favorite.type) {
                            // This when is used as an expression with no else, so every
                            // FavoriteType value needs a branch here for the code to compile.
                            FavoritesManager.FavoriteType.LIVE_CHANNEL -> "📺"
                            FavoritesManager.FavoriteType.MOVIE -> "🎬"
                            FavoritesManager.FavoriteType.SERIES -> "📽️"
                        }
                        // The gradient fills the same space the cover would, so cards without
                        // covers keep the same layout.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.linearGradient(
                                        colors = listOf(
                                            Color(0xFF667EEA),
                                            Color(0xFF764BA2)
                                        )
                                    )
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = emoji,
                                style = MaterialTheme.typography.displayLarge
                            )
                        }
                    }
                }
                
                // Name with 2 lines max
                Column(
                    modifier = Modifier.padding(8.dp)
                ) {
                    // The name takes at most two lines and ends in an ellipsis. The image box
                    // above has weight 1f and takes whatever height the name leaves.
                    Text(
                        text = favorite.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            
            // Heart icon to remove favorite
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(32.dp)
            ) {
                // The heart is always filled, because every card here is already a favorite.
                // Tapping it runs onRemove rather than the card's own click.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = "Remove from favorites",
                    tint = HeartRed
                )
            }
        }
    }
}

/**
 * Centered placeholder shown in place of the grid when the selected list is empty. The icon and
 * texts come from the caller, and the heart hint below is the same on every tab.
 */
@Composable
private fun EmptyFavoritesMessage(
    icon: String,
    message: String,
    subtitle: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The emoji is drawn as text and enlarged to 80sp.
            Text(
                text = icon,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 80.sp)
            )
            
            Text(
                text = message,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // A translucent gold panel that holds the hint about the heart icon.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = RoyalGold.copy(alpha = 0.2f),
                modifier = Modifier.padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // contentDescription is null because the text beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = null,
                        tint = RoyalGold,
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        "Tap the heart icon to add favorites",
                        color = Color.White,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
