/*
 * Shows a paged, searchable list of streaming items for one category and lets the user switch
 * category through a searchable dialog. All state lives in remembered holders inside the
 * composable. An effect keyed on the category resets that state and fetches page one. A second
 * effect watches the last visible index of the grid or list and appends further pages. Both
 * fetches go through loadContentByType, which picks an ApiService call from contentType, and their
 * callbacks are posted to the main looper before they touch state. Search filtering runs in memory
 * on items already loaded, so it never sends a request.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.StreamItem

/**
 * Takes the starting category and the full category list for the switcher. contentType selects
 * both the API call and the layout: 2 gets a single list and anything else gets a grid. onBack
 * fires from the top bar arrow, and onItemClick is handed to every rendered item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentListScreenWithSwitcher(
    initialCategoryName: String,
    initialCategoryId: String,
    allCategories: List<Category>,
    contentType: Int,
    onBack: () -> Unit,
    onItemClick: (StreamItem) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one ApiService for the life of this composition, so recompositions reuse it
    // instead of constructing a new one.
    val apiService = remember { ApiService(context) }

    // UI state variables
    val selectedCategoryId = remember { mutableStateOf(initialCategoryId) }
    val selectedCategoryName = remember { mutableStateOf(initialCategoryName) }
    val showCategoryDropdown = remember { mutableStateOf(false) }
    val categorySearchQuery = remember { mutableStateOf("") }
    val contentSearchQuery = remember { mutableStateOf("") }
    val showSearchBar = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    // currentPage holds the next page to request, not the last one loaded. After page 1 arrives it
    // becomes 2, and after page 2 arrives it becomes 3.
    val currentPage = remember { mutableIntStateOf(1) }
    // isLoading also acts as a guard: the pagination check refuses to start while it is true, so a
    // scroll during the first-page load or during an earlier page's load cannot launch a second
    // request.
    val isLoading = remember { mutableStateOf(false) }
    // hasMore starts true so the first scroll check may fetch. After that it mirrors
    // pagination.has_next from the latest successful response.
    val hasMore = remember { mutableStateOf(true) }
    // A null value hides the error card, and any non-null text shows it above the content.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Filtered categories for dropdown
    val filteredDropdownCategories = remember(allCategories, categorySearchQuery.value) {
        // A blank query, including one of only whitespace, shows every category. Otherwise a
        // case-insensitive substring match applies, so "sp" keeps "Sports".
        if (categorySearchQuery.value.isBlank()) {
            allCategories
        } else {
            allCategories.filter { it.category_name.contains(categorySearchQuery.value, ignoreCase = true) }
        }
    }

    // Filtered items for content search
    val filteredItems = remember(items.value, contentSearchQuery.value) {
        // Recomputed only when the loaded list or the query changes. Appending a page therefore
        // re-filters the grown list with the current query, using a case-insensitive substring
        // match on name.
        if (contentSearchQuery.value.isBlank()) {
            items.value
        } else {
            items.value.filter { it.name.contains(contentSearchQuery.value, ignoreCase = true) }
        }
    }

    // Scroll states
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val gridColumns = getResponsiveGridColumns()
    // contentType 2 renders a single-column LazyColumn. Every other value, unknown ones included,
    // uses the grid with gridColumns fixed columns.
    val useGridView = contentType != 2 // TV Series uses list view

    // Registered but disabled, so the system handles back
    BackHandler(enabled = false) {
        onBack()
    }

    // Load data when category changes
    LaunchedEffect(selectedCategoryId.value) {
        // Keyed on the category id, this effect runs on first composition and again whenever a
        // dialog pick changes the id. Picking the already selected category leaves the value
        // unchanged and triggers no reload.
        isLoading.value = true
        // Clearing items, the content query and the paging values before the request keeps the
        // previous category's results and filter from showing under the new one. Because isLoading
        // is set first, the empty list renders a centered spinner rather than the empty-state
        // text.
        items.value = emptyList()
        contentSearchQuery.value = ""
        showSearchBar.value = false
        currentPage.intValue = 1
        hasMore.value = true

        // Page 1 is requested explicitly, and on success currentPage becomes 2 so pagination
        // continues from the second page.
        val categoryId = selectedCategoryId.value
        loadContentByType(apiService, contentType, 1, categoryId) { result ->
            Handler(Looper.getMainLooper()).post {
                // A reply for a category the user has since left is dropped
                if (categoryId != selectedCategoryId.value) return@post
                // The callback body is posted to the main looper, so every state write happens on
                // the main thread whichever thread ApiService calls back on. isLoading is cleared
                // before the result is examined, so success, an API error and a thrown failure all
                // end the loading state.
                isLoading.value = false
                result.onSuccess { response ->
                    if (response.success) {
                        // A successful first page replaces the list rather than appending to it,
                        // and it clears any earlier error.
                        items.value = response.data
                        hasMore.value = response.pagination.has_next
                        currentPage.intValue = 2
                        errorMessage.value = null
                    } else {
                        // When success is false the items stay empty, so the "No content" text
                        // shows beneath the error card.
                        errorMessage.value = response.error
                    }
                }.onFailure { throwable ->
                    errorMessage.value = throwable.message
                }
            }
        }
    }

    // Pagination
    LaunchedEffect(listState, gridState, selectedCategoryId.value) {
        // snapshotFlow reads the layout info of whichever lazy state is in use and emits the index
        // of the last visible item whenever it differs from the previous emission. It emits null
        // while nothing is laid out. The effect restarts when the category id changes.
        val layoutInfoFlow = snapshotFlow {
            if (useGridView) {
                gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            } else {
                listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            }
        }

        // Example: with 20 items loaded, a last visible index of 19 meets 19 >= 20 - 1, so the
        // page in currentPage is requested. The spinner item added while loading has index 20,
        // which also passes the index test but is stopped by the isLoading check.
        layoutInfoFlow.collect { lastVisibleIndex ->
            // Load the next page once the last loaded item becomes visible
            if (lastVisibleIndex != null && lastVisibleIndex >= items.value.size - 1 &&
                !isLoading.value && hasMore.value
            ) {
                // Setting isLoading before the call closes the guard immediately, so further
                // scroll emissions during the request are ignored.
                isLoading.value = true
                // The page number is captured before the request so the success handler advances
                // from the page actually fetched: fetching 3 sets currentPage to 4.
                val page = currentPage.intValue
                val categoryId = selectedCategoryId.value
                loadContentByType(apiService, contentType, page, categoryId) { result ->
                    Handler(Looper.getMainLooper()).post {
                        // A page of a category the user has since left is dropped
                        if (categoryId != selectedCategoryId.value) return@post
                        isLoading.value = false
                        result.onSuccess { response ->
                            if (response.success) {
                                // New data is appended by building a new list, so the state change
                                // is observed and filteredItems recomputes.
                                items.value = items.value + response.data
                                hasMore.value = response.pagination.has_next
                                currentPage.intValue = page + 1
                            } else {
                                errorMessage.value = response.error
                            }
                        }.onFailure { throwable ->
                            errorMessage.value = throwable.message
                        }
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            androidx.compose.material3.TopAppBar(
                title = {
                    Text(getContentTypeName(contentType))
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showCategoryDropdown.value = true }) {
                        Icon(Icons.Default.Menu, contentDescription = "Switch category")
                    }
                    if (items.value.isNotEmpty()) {
                        // The search toggle appears only once items exist. Closing the bar also
                        // clears the query, so filteredItems falls back to the full list.
                        IconButton(onClick = {
                            showSearchBar.value = !showSearchBar.value
                            if (!showSearchBar.value) {
                                contentSearchQuery.value = ""
                            }
                        }) {
                            Icon(
                                if (showSearchBar.value) Icons.Default.Close else Icons.Default.Search,
                                contentDescription = "Search"
                            )
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        ) {
            // Category dropdown dialog
            if (showCategoryDropdown.value) {
                // Dismissing the dialog and pressing Close both hide it and clear its query, so
                // the next opening starts with the full category list.
                AlertDialog(
                    onDismissRequest = {
                        showCategoryDropdown.value = false
                        categorySearchQuery.value = ""
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            showCategoryDropdown.value = false
                            categorySearchQuery.value = ""
                        }) {
                            Text("Close")
                        }
                    },
                    title = {
                        Text("Select Category")
                    },
                    text = {
                        Column {
                            OutlinedTextField(
                                value = categorySearchQuery.value,
                                onValueChange = { categorySearchQuery.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("Search categories...") },
                                singleLine = true
                            )
                            LazyColumn {
                                items(filteredDropdownCategories) { category ->
                                    Text(
                                        category.category_name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Writing the new id restarts both effects. The load
                                                // effect then resets the screen state and fetches
                                                // page one of the chosen category.
                                                selectedCategoryId.value = category.category_id
                                                selectedCategoryName.value = category.category_name
                                                showCategoryDropdown.value = false
                                                categorySearchQuery.value = ""
                                            }
                                            .padding(12.dp)
                                    )
                                }
                            }
                        }
                    }
                )
            }

            // Error message
            errorMessage.value?.let { error ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(error, modifier = Modifier.padding(16.dp))
                }
            }

            // Content search bar
            if (items.value.isNotEmpty() && showSearchBar.value) {
                // Shown only while items exist and the toggle is on. The trailing clear button
                // appears only when the query is non-empty.
                OutlinedTextField(
                    value = contentSearchQuery.value,
                    onValueChange = { contentSearchQuery.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    placeholder = { Text(getSearchPlaceholder(contentType)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                    trailingIcon = {
                        if (contentSearchQuery.value.isNotEmpty()) {
                            IconButton(onClick = { contentSearchQuery.value = "" }) {
                                Icon(Icons.Default.Clear, contentDescription = "Clear search")
                            }
                        }
                    },
                    singleLine = true
                )
            }

            // Content area
            Box(modifier = Modifier.fillMaxSize()) {
                // The branches are checked in order. A spinner shows while the first page loads,
                // and the empty-category text shows once loading ends with nothing. A no-results
                // message shows when the search filters everything out, and otherwise the items
                // are drawn.
                if (items.value.isEmpty() && isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else if (items.value.isEmpty() && !isLoading.value) {
                    Text(
                        "No content found in this category",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp)
                    )
                } else if (filteredItems.isEmpty() && contentSearchQuery.value.isNotEmpty()) {
                    Text(
                        "No results found for \"${contentSearchQuery.value}\"",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp)
                    )
                } else {
                    // Grid view for every type except TV Series
                    if (useGridView) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(gridColumns),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            itemsIndexed(filteredItems) { _, item ->
                                ContentGridItem(item, onItemClick, contentType)
                            }

                            // While a further page loads, a spinner is added as one extra lazy
                            // item after the content, so it appears at the end of what has been
                            // scrolled.
                            if (isLoading.value) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator()
                                    }
                                }
                            }
                        }
                    } else {
                        // List view for TV Series
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState
                        ) {
                            itemsIndexed(filteredItems) { _, item ->
                                ContentListItem(item, onItemClick)
                            }

                            // The list view adds the same trailing spinner item while a further
                            // page loads.
                            if (isLoading.value) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps contentType to the top bar title. The values 0, 1 and 2 are the three known types, and any
 * other value gets a generic label.
 */
private fun getContentTypeName(contentType: Int): String {
    return when (contentType) {
        0 -> "Live TV Channels"
        1 -> "Movies"
        2 -> "TV Series"
        else -> "Content"
    }
}

/**
 * Supplies the placeholder for the content search field, using the same contentType mapping as
 * getContentTypeName.
 */
private fun getSearchPlaceholder(contentType: Int): String {
    return when (contentType) {
        0 -> "Search live channels..."
        1 -> "Search movies..."
        2 -> "Search series..."
        else -> "Search content..."
    }
}

/**
 * Dispatches to the ApiService call that matches contentType, passing on the page, the category id
 * and the callback. For any other contentType no request is made.
 */
private fun loadContentByType(apiService: ApiService, contentType: Int, page: Int, categoryId: String, callback: (Result<ContentResponse>) -> Unit) {
    when (contentType) {
        0 -> apiService.getLiveChannels(page, categoryId = categoryId, callback = callback)
        1 -> apiService.getMovies(page, categoryId = categoryId, callback = callback)
        2 -> apiService.getSeries(page, categoryId = categoryId, callback = callback)
        else -> { /* Unknown content type */ }
    }
}
