/*
 * Hosts the main browsing screen: a top bar of compact tabs, a collapsible search area and a body
 * chosen by an integer tab index from 0 (Welcome) to 7 (Version Check). A LaunchedEffect keyed on
 * that index clears the search state on every switch. For content tabs it asks ApiService for
 * categories, posts the reply to the main thread and drops it if the tab has changed since. The
 * first entry to the Series tab instead hands off through onSeriesTabClick. Category cards take
 * their colors from a hash of the name and report clicks with a content index derived from the
 * tab. performGlobalSearch and the small search composables receive the screen's MutableState
 * objects, so they read and write the same query, result and visibility state the screen draws
 * from.
 */
package com.example.kayaliott.ui.screens

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.GeoSeriesCategory
import com.example.kayaliott.models.StreamItem
import kotlin.math.abs

/**
 * Keeps all browser state locally with remember, and selectedTab is the one switch behind the load
 * effect, the body branch, the top bar title and the search placeholders. Callers only get events
 * through the callbacks. The nullable ones are skipped when absent, so a tap with no callback does
 * nothing, and the Analytics tab is not drawn at all without its callback.
 */
@Composable
fun CategoryBrowserScreen(
    onCategoryClick: (Category, Int) -> Unit,
    onLogout: () -> Unit,
    onSearchClick: () -> Unit,
    onItemClick: (StreamItem) -> Unit,
    onSeriesClick: ((GeoSeries) -> Unit)? = null,
    onGeoSeriesCategoryClick: ((GeoSeriesCategory) -> Unit)? = null,
    onSeriesTabClick: (() -> Unit)? = null,
    onAnalyticsClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember keeps one ApiService for the life of this composition, so recompositions, the
    // search card and the About screen share it rather than each building a new one.
    val apiService = remember { ApiService(context) }
    // Null when the context is not an Activity, in which case the Exit button's finish call does
    // nothing.
    val activity = context as? Activity
    
    // State
    val categories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val geoSeriesCategories = remember { mutableStateOf<List<GeoSeriesCategory>>(emptyList()) }
    // Filters the category grid locally and is separate from globalSearchQuery, which drives the
    // server-side search.
    val searchQuery = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the tab index across configuration changes and saved-state restore,
    // while every other state here uses plain remember and starts over.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val showExitDialog = remember { mutableStateOf(false) }
    // Track if we've navigated to series screen (local state to prevent loops)
    val hasNavigatedToSeries = remember { mutableStateOf(false) }
    
    // Global search state
    val showSearchBars = remember { mutableStateOf(false) }  // Hidden by default
    // These four back the global search card and results panel; they are passed around as
    // MutableState objects so functions outside this composable can update them.
    val globalSearchQuery = remember { mutableStateOf("") }
    val globalSearchResults = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    val isGlobalSearching = remember { mutableStateOf(false) }
    val showGlobalResults = remember { mutableStateOf(false) }
    
    // Filter categories based on search query
    val filteredCategories = remember(categories.value, searchQuery.value) {
        // Recomputed only when the list or the query changes. A blank query returns the list
        // itself; otherwise the match is a case-insensitive substring test on category_name, so
        // "news" keeps "World News".
        if (searchQuery.value.isBlank()) {
            categories.value
        } else {
            categories.value.filter {
                it.category_name.contains(searchQuery.value, ignoreCase = true)
            }
        }
    }
    
    // Handle back button - go to Welcome tab first
    BackHandler(enabled = false) {
        if (selectedTab.intValue == 0) {
            // On Welcome tab - show exit confirmation
            showExitDialog.value = true
        } else if (selectedTab.intValue == 4 && hasNavigatedToSeries.value) {
            // Back from the series hand-off - go to Welcome
            selectedTab.intValue = 0
            hasNavigatedToSeries.value = false
        } else {
            // Go to Welcome tab
            selectedTab.intValue = 0
        }
    }
    
    // Load categories when tab selection changes
    LaunchedEffect(selectedTab.intValue) {
        // Clear global search when switching tabs
        globalSearchQuery.value = ""
        // The results are hidden and emptied along with the query, so a result list chosen for the
        // old tab does not stay on screen under the new one.
        showGlobalResults.value = false
        globalSearchResults.value = emptyList()
        // Reset series navigation flag when changing tabs (user completed series flow)
        if (selectedTab.intValue != 4) {
            // Leaving tab 4 re-arms the hand-off, so the next visit to Series calls
            // onSeriesTabClick again.
            hasNavigatedToSeries.value = false
        }
        // Welcome, Favorites, Network Stats, About and Version Check tabs need no categories
        if (selectedTab.intValue == 0 || selectedTab.intValue == 1 || selectedTab.intValue == 5 ||
            selectedTab.intValue == 6 || selectedTab.intValue == 7
        ) {
            // Resetting loading and error here means a request still in flight for a content tab
            // leaves no spinner or message behind; its reply is later dropped by the tab check
            // below.
            isLoading.value = false
            errorMessage.value = null
            categories.value = emptyList()
            geoSeriesCategories.value = emptyList()
            return@LaunchedEffect
        }
        // First visit to the series tab hands off to the series screen
        if (selectedTab.intValue == 4 && !hasNavigatedToSeries.value) {
            // Once set, a later run of this effect on tab 4 with the flag still true skips the
            // hand-off and loads categories through the else branch below.
            hasNavigatedToSeries.value = true
            onSeriesTabClick?.invoke()
            return@LaunchedEffect
        }
        // isLoading makes the body show the spinner ahead of any error or older category list
        // until the reply is posted.
        isLoading.value = true
        errorMessage.value = null
        
        // Picks the request by tab: 2 asks for live categories and 3 for movie categories. Tab 4
        // after the hand-off, and any other index that reaches this point, also use live
        // categories. Both calls pass forceRefresh = false.
        val loadMethod: (onResult: (Result<CategoriesResponse>) -> Unit) -> Unit = when (selectedTab.intValue) {
            2 -> { onResult -> apiService.getLiveCategories(forceRefresh = false, onResult) }
            3 -> { onResult -> apiService.getMovieCategories(forceRefresh = false, onResult) }
            else -> { onResult -> apiService.getLiveCategories(forceRefresh = false, onResult) } // Default to live categories
        }
        
        // Each tab change starts a new request without cancelling the old one, so a late reply for
        // a previous tab is dropped.
        val requestedTab = selectedTab.intValue
        // The reply comes back through a callback, so this effect returns at once; everything
        // after this point happens whenever the callback fires.
        loadMethod { result ->
            // Ensure UI updates happen on main thread to prevent state inconsistencies
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // Compares the index captured when the request was sent with the current one when
                // the post runs. For example, a Movies reply that lands after the user moved to
                // Live is ignored, and isLoading stays true until the Live reply arrives. Only the
                // index is compared, so a reply from an earlier visit to the same tab is still
                // applied.
                if (selectedTab.intValue != requestedTab) return@post
                isLoading.value = false
                result.onSuccess { response ->
                    if (response.success) {
                        // Replaces the list as a whole, and filteredCategories recomputes from it.
                        // When success is false the old list is kept, but the error branch comes
                        // first in the body, so the message is shown instead.
                        categories.value = response.categories
                        geoSeriesCategories.value = emptyList() // No GeoSeries categories for regular content
                    } else {
                        errorMessage.value = "Failed to load categories"
                    }
                }.onFailure { error ->
                    // On content tabs a 404 is treated as an empty category list
                    if (selectedTab.intValue > 1 && error.message?.contains("404") == true) {
                        // A 404 clears the list with no message, which leads to the empty-state
                        // hint. Any other failure puts the exception message on screen through the
                        // error branch.
                        errorMessage.value = null
                        categories.value = emptyList()
                    } else {
                        errorMessage.value = error.message
                    }
                }
            }
        }
    }
    
    // The top bar is a plain Row of CompactTabs; the body applies the Scaffold padding so it
    // starts below that row.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Acts as the title: it is always drawn selected with the current tab's name, and
                // tapping it returns to Welcome, which also clears the categories through the
                // effect.
                CompactTab(
                    text = getTabName(selectedTab.intValue),
                    selected = true,
                    onClick = { selectedTab.intValue = 0 }
                )
                Spacer(modifier = Modifier.weight(1f))
                // On every tab except Welcome this toggles both search bars at once: the global
                // search card and the category filter field.
                CompactTab(
                    text = "Search",
                    selected = showSearchBars.value,
                    onClick = {
                        // Welcome has nothing of its own to search: its Search opens the search screen
                        if (selectedTab.intValue == 0) return@CompactTab onSearchClick()
                        showSearchBars.value = !showSearchBars.value
                        if (!showSearchBars.value) {
                            // Closing the bars clears both queries and hides the results panel.
                            // The result list itself is kept until the next search, a clear or a
                            // tab change.
                            globalSearchQuery.value = ""
                            searchQuery.value = ""
                            showGlobalResults.value = false
                        }
                    }
                )
                // Analytics appears only when its callback is provided.
                if (onAnalyticsClick != null) {
                    CompactTab(
                        text = "Analytics",
                        selected = false,
                        onClick = onAnalyticsClick
                    )
                }
                CompactTab(
                    text = "Logout",
                    selected = false,
                    onClick = onLogout
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Global search bar
            AnimatedVisibility(
                visible = showSearchBars.value,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // Created once while the animated content stays composed, and built again after
                // the bar has fully hidden and shown again. It receives the shared ApiService and
                // the screen's own state objects rather than their current values.
                val searchCard = remember {
                    CategoryBrowserAnimatedContent(apiService, selectedTab, globalSearchQuery, showGlobalResults, isGlobalSearching, globalSearchResults)
                }
                with(searchCard) { Content() }
            }
            
            // Global search results (if showing)
            if (showGlobalResults.value && showSearchBars.value) {
                // Drawn only while the search bars are open, so hiding the bars hides the results
                // without clearing the list.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Found ${globalSearchResults.value.size} channels",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // Close hides the panel and clears the query but leaves
                            // globalSearchResults as it is.
                            TextButton(
                                onClick = {
                                    showGlobalResults.value = false
                                    globalSearchQuery.value = ""
                                }
                            ) {
                                Text("Close")
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Each result becomes a tappable card that passes the StreamItem unchanged
                        // to onItemClick; all of them are composed at once inside this Column.
                        globalSearchResults.value.forEach { item ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                                    .clickable {
                                        onItemClick(item)
                                    },
                                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                            ) {
                                Text(
                                    text = item.name,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(12.dp),
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }
            
            // Category search for content type tabs
            AnimatedVisibility(
                visible = showSearchBars.value && categories.value.isNotEmpty(),
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // Its visibility depends on the unfiltered list, so the field stays open when the
                // query matches nothing and the user can still edit it. Each edit updates
                // searchQuery, which refilters through filteredCategories.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { Text("Search categories...") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    singleLine = true,
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Search",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                )
            }
            
            // Content based on selected tab
            when {
                // Branch order matters: the fixed tabs come first, then loading, then error, then
                // categories, so a pending request or an error hides any list still held from
                // before.
                selectedTab.intValue == 0 -> {
                    // Welcome screen - shown when app first opens
                    WelcomeScreen(
                        onTabSelected = { tabIndex ->
                            selectedTab.intValue = tabIndex
                        },
                        null,
                        false,
                        null,
                        null
                    )
                }
                // Favorites supply only ids and names, so the StreamItems built here carry a
                // stream_type of live or movie and null in every other field except the movie
                // icon.
                selectedTab.intValue == 1 -> {
                    // Favorites screen
                    FavoritesScreen(
                        onLiveChannelClick = { channelId, channelName ->
                            // Handle channel click - create StreamItem and navigate
                            onItemClick(
                                StreamItem(
                                    stream_id = channelId,
                                    name = channelName,
                                    stream_type = "live",
                                    stream_icon = null,
                                    category_id = null,
                                    rating = null,
                                    epg_channel_id = null,
                                    tv_archive = null,
                                    is_adult = null,
                                    num = null
                                )
                            )
                        },
                        onMovieClick = { movieId, movieName, streamIcon ->
                            // Handle movie click - create StreamItem and navigate
                            onItemClick(
                                StreamItem(
                                    stream_id = movieId,
                                    name = movieName,
                                    stream_type = "movie",
                                    stream_icon = streamIcon,
                                    category_id = null,
                                    rating = null,
                                    epg_channel_id = null,
                                    tv_archive = null,
                                    is_adult = null,
                                    num = null
                                )
                            )
                        },
                        onSeriesClick = { seriesId, seriesName, providerCode, categoryId ->
                            // Handle series click - create GeoSeries and navigate
                            // Format: {provider_code}:{category_id}
                            val formattedCategoryId = if (providerCode != null && categoryId != null) {
                                "${providerCode}:${categoryId}"
                            } else {
                                // For example, provider "s1" with category "12" gives "s1:12", no
                                // provider with "12" gives "12", and a null category gives "0"
                                // even when a provider is present. The GeoSeries is built with
                                // zero counts and rating, and nothing happens when onSeriesClick
                                // is null.
                                categoryId ?: "0"
                            }
                            val series = GeoSeries(
                                id = seriesId,
                                series_id = seriesId,
                                name = seriesName,
                                category_id = formattedCategoryId,
                                cover = null,
                                poster_url = null,
                                backdrop_url = null,
                                description = null,
                                plot = null,
                                rating = 0.0,
                                year = null,
                                genre = null,
                                episodes_count = 0,
                                seasons_count = 0,
                                original_name = null
                            )
                            onSeriesClick?.invoke(series)
                        }
                    )
                }
                // Requires a non-empty geoSeriesCategories; otherwise tab 4 drops through to the
                // loading, error and category branches, like tabs 2 and 3.
                selectedTab.intValue == 4 && geoSeriesCategories.value.isNotEmpty() -> {
                    // Series tab (index 4): grid of GeoSeries categories
                    val configuration = LocalConfiguration.current
                    val screenWidth = configuration.screenWidthDp
                    
                    // Column count comes from the screen width in dp: 411 gives 3, 800 gives 5,
                    // 1000 gives 6 and 1280 gives 8. The cards are square, so row height follows
                    // column width.
                    val columns = when {
                        screenWidth < 600 -> 3 // Phone: 3 columns
                        screenWidth < 900 -> 5 // Small tablet: 5 columns
                        screenWidth < 1200 -> 6 // Large tablet: 6 columns
                        else -> 8 // TV: 8 columns
                    }
                    
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A click passes the category object itself to the optional callback.
                        items(geoSeriesCategories.value) { geoseriesCategory ->
                            GeoSeriesCategoryCard(
                                category = geoseriesCategory,
                                onClick = {
                                    onGeoSeriesCategoryClick?.invoke(geoseriesCategory)
                                }
                            )
                        }
                    }
                }
                // Each info tab's onBack returns to Welcome by setting the index, which reruns the
                // load effect and clears its state.
                selectedTab.intValue == 5 -> {
                    // Network Stats screen
                    NetworkStatsScreen(
                        onBack = { selectedTab.intValue = 0 }
                    )
                }
                selectedTab.intValue == 6 -> {
                    // About screen
                    AboutScreen(
                        apiService = apiService,
                        onBack = { selectedTab.intValue = 0 }
                    )
                }
                selectedTab.intValue == 7 -> {
                    // Version Check screen
                    VersionCheckScreen(
                        onBack = { selectedTab.intValue = 0 }
                    )
                }
                // Reached only on content tabs, since every fixed tab matched an earlier branch.
                isLoading.value -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // The !! holds because this branch is taken only after the same state was read as
                // non-null in this composition.
                errorMessage.value != null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = errorMessage.value!!,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                categories.value.isNotEmpty() -> {
                    // Separates a query that filters everything out from a list that is empty,
                    // which falls to the else branch instead.
                    if (filteredCategories.isEmpty()) {
                        // No results for search query
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "No categories found for \"${searchQuery.value}\"",
                                modifier = Modifier.padding(16.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        // Responsive grid of categories
                        val configuration = LocalConfiguration.current
                        val screenWidth = configuration.screenWidthDp
                        
                        // Same width breakpoints as the series grid above, so both grids lay out
                        // alike on a given screen.
                        val columns = when {
                            screenWidth < 600 -> 3 // Phone: 3 columns
                            screenWidth < 900 -> 5 // Small tablet: 5 columns
                            screenWidth < 1200 -> 6 // Large tablet: 6 columns
                            else -> 8 // TV: 8 columns
                        }
                        
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The second argument maps the tab to a content index: tab 2 gives 0,
                            // tab 3 gives 1 and tab 4 gives 2.
                            items(filteredCategories) { category ->
                                CategoryCard(
                                    category = category,
                                    contentType = "",
                                    onClick = { onCategoryClick(category, selectedTab.intValue - 2) }
                                )
                            }
                        }
                    }
                }
                else -> {
                    // Empty state
                    if (selectedTab.intValue != 0) {
                        // Shown when a content tab has finished with no categories, including
                        // after a 404, and points the user to the search bar instead.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                modifier = Modifier.padding(32.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "👆 Use Quick Search Above",
                                    style = MaterialTheme.typography.titleLarge,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(bottom = 16.dp)
                                )
                                // Uses the lowercased tab name, so on tab 2 it reads "Browse live
                                // tv by using the search feature...".
                                Text(
                                    text = "Browse ${getTabName(selectedTab.intValue).lowercase()} by using the search feature at the top of the screen.",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Exit Confirmation Dialog
    if (showExitDialog.value) {
        // Fixed dark and gold colors that do not follow MaterialTheme, so the dialog looks the
        // same in any theme.
        val dialogBackground = Color(0xFF1A1A1A)
        val dialogTitleColor = Color(0xFFffffff)
        val dialogTextColor = Color(0xFFffffff).copy(alpha = 0.9f)
        val confirmButtonColor = Color(0xFFD4AF37)
        val confirmButtonText = Color(0xFF0A0A0A)
        val dismissButtonColor = Color(0xFFD4AF37)
        
        // Tapping outside or pressing Cancel only hides the dialog; Exit finishes the hosting
        // Activity.
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        // Exit app
                        activity?.finish()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = confirmButtonColor,
                        contentColor = confirmButtonText
                    )
                ) {
                    Text("Exit")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showExitDialog.value = false },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = dismissButtonColor
                    )
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Exit App") },
            text = { Text("Are you sure you want to exit?") },
            containerColor = dialogBackground,
            titleContentColor = dialogTitleColor,
            textContentColor = dialogTextColor
        )
    }
}

/**
 * Draws a square card (aspectRatio 1), so its height follows the grid column width. The gradient
 * is chosen from the category name, so a category keeps the same colors across reloads and
 * screens. The name wraps to at most four lines, and the pill below repeats its first character in
 * upper case, empty for an empty name.
 */
@Composable
fun CategoryCard(
    category: Category,
    contentType: String,
    onClick: () -> Unit
) {
    // Get gradient colors based on category name hash
    val gradientColors = getCategoryGradient(category.category_name)
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = gradientColors
                    )
                )
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = category.category_name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 4,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Semi-transparent background pill
                Card(
                    shape = MaterialTheme.shapes.small,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = 0.3f)
                    )
                ) {
                    Text(
                        text = category.category_name.take(1).uppercase(),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

// Get gradient colors for category based on name hash
private fun getCategoryGradient(categoryName: String): List<Color> {
    // Twelve two-stop gradients; their count is the modulus used below, so adding or removing
    // entries changes which gradient each name gets.
    val gradients = listOf(
        listOf(Color(0xFFE91E63), Color(0xFFF44336)), // Pink to Red
        listOf(Color(0xFF9C27B0), Color(0xFF673AB7)), // Purple to Deep Purple
        listOf(Color(0xFF2196F3), Color(0xFF00BCD4)), // Blue to Cyan
        listOf(Color(0xFF4CAF50), Color(0xFF009688)), // Green to Teal
        listOf(Color(0xFFFF9800), Color(0xFFFF5722)), // Orange to Red-Orange
        listOf(Color(0xFF3F51B5), Color(0xFF2196F3)), // Indigo to Blue
        listOf(Color(0xFF009688), Color(0xFF8BC34A)), // Teal to Light Green
        listOf(Color(0xFF9C27B0), Color(0xFFE91E63)), // Purple to Pink
        listOf(Color(0xFFFFC107), Color(0xFFFF9800)), // Amber to Orange
        listOf(Color(0xFF00BCD4), Color(0xFF03A9F4)), // Cyan to Light Blue
        listOf(Color(0xFFF44336), Color(0xFFFF9800)), // Red to Orange
        listOf(Color(0xFF2196F3), Color(0xFF9C27B0))  // Blue to Purple
    )
    val hash = categoryName.hashCode()
    // For example, "A" hashes to 65, and 65 % 12 = 5 selects Indigo to Blue. Equal names always
    // share a gradient, while distinct names can land on the same one.
    val index = abs(hash) % gradients.size
    return gradients[index]
}

// Search all content of the current tab; queries shorter than 2 characters hide the results
fun performGlobalSearch(
    apiService: ApiService,
    showGlobalResults: MutableState<Boolean>,
    isGlobalSearching: MutableState<Boolean>,
    selectedTab: MutableIntState,
    globalSearchResults: MutableState<List<StreamItem>>,
    query: String
) {
    // For example, "a" only hides the panel and makes no request, leaving the old list in place;
    // "ab" opens the panel with the searching flag set before the request goes out.
    if (query.length < 2) {
        showGlobalResults.value = false
        return
    }
    isGlobalSearching.value = true
    showGlobalResults.value = true
    // The reply is posted to the main thread before any state is touched, just as in the category
    // load.
    apiService.search(query) { result ->
        Handler(Looper.getMainLooper()).post {
            isGlobalSearching.value = false
            result.onSuccess { response ->
                if (response.success) {
                    // The list is chosen by the tab that is current when the reply is handled, not
                    // when the search started: 2 gives live, 3 movies and 4 series, and every
                    // other index an empty list. A reply with success false leaves the previous
                    // results unchanged.
                    globalSearchResults.value = when (selectedTab.intValue) {
                        0 -> emptyList()
                        1 -> emptyList()
                        2 -> response.results.live
                        3 -> response.results.movies
                        4 -> response.results.series
                        5 -> emptyList()
                        6 -> emptyList()
                        7 -> emptyList()
                        else -> emptyList()
                    }
                }
            }.onFailure {
                // Any failure empties the results while the panel stays open, so the user sees a
                // count of zero.
                globalSearchResults.value = emptyList()
            }
        }
    }
}

// Search field placeholder naming the current tab
@Composable
fun CategoryBrowserPlaceholder(selectedTab: MutableIntState) {
    // Reads selectedTab, so it recomposes when the tab changes; for example, tab 3 reads "Search
    // movies..." and tab 2 reads "Search live tv...".
    Text("Search ${getTabName(selectedTab.intValue).lowercase()}...")
}

// Clears the query and hides the results while there is a query
@Composable
fun CategoryBrowserTrailing(
    globalSearchQuery: MutableState<String>,
    showGlobalResults: MutableState<Boolean>,
    globalSearchResults: MutableState<List<StreamItem>>
) {
    // Shown only while there is a query. Clearing resets all three states together, so the panel
    // and its list go away along with the text.
    if (globalSearchQuery.value.isNotEmpty()) {
        IconButton(onClick = {
            globalSearchQuery.value = ""
            showGlobalResults.value = false
            globalSearchResults.value = emptyList()
        }) {
            Icon(Icons.Default.Clear, contentDescription = "Clear search")
        }
    }
}

// Helper function to get tab name
private fun getTabName(tabIndex: Int): String {
    // The same indices as the tabs: 0 Welcome, 1 Favorites, 2 Live, 3 Movies, 4 Series, 5 to 7 the info tabs
    return when (tabIndex) {
        // Any index outside 0 to 7 falls back to "Content", which the top bar title and the
        // placeholders then show.
        0 -> "Welcome"
        1 -> "Favorites"
        2 -> "Live TV"
        3 -> "Movies"
        4 -> "Series"
        5 -> "Network Stats"
        6 -> "About"
        7 -> "Version Check"
        else -> "Content"
    }
}

// Compact tab composable with a fixed 32dp height
@Composable
internal fun CompactTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The Surface with onClick handles the click and its ripple. Selected tabs get the
    // primaryContainer fill and bold text, and the others stay transparent. The 18.sp fontSize
    // replaces the size from bodyMedium but keeps its other settings.
    Surface(
        modifier = Modifier.height(32.dp),
        shape = MaterialTheme.shapes.small,
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        },
        onClick = onClick
    ) {
        Box(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = 18.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

// GeoSeries Category Card - CategoryCard-style rendering for GeoSeries categories
@Composable
fun GeoSeriesCategoryCard(
    category: GeoSeriesCategory,
    onClick: () -> Unit
) {
    // For provider s1, use geo-green gradient; for others use category gradient
    val isGeoProvider = category.provider_code == "s1"
    // Provider code s1 always gets the fixed green pair. Other providers get the same name-hashed
    // gradient as CategoryCard, hashed on category_name even when a display_name is shown.
    val gradientColors = if (isGeoProvider) {
        listOf(Color(0xFF2E7D32), Color(0xFF1B5E20)) // geo-green, geo-green-dark
    } else {
        getCategoryGradient(category.category_name)
    }
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = gradientColors
                    )
                )
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // display_name wins when present; both the title and the initial pill below fall
                // back to category_name when it is null.
                Text(
                    text = category.display_name ?: category.category_name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 4,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Semi-transparent background pill (matches CategoryCard)
                Card(
                    shape = MaterialTheme.shapes.small,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = 0.3f)
                    )
                ) {
                    // Initial of the name actually shown, upper-cased, and empty when that name is
                    // empty.
                    Text(
                        text = (category.display_name ?: category.category_name).take(1).uppercase(),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
