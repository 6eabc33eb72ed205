/*
 * Runs a server search on every text change. search stores the typed text; with fewer than two
 * characters it clears the results and sends nothing. Otherwise it calls ApiService.search and
 * handles the answer on the main looper, ignoring answers for text the field no longer holds.
 * Results hold three lists shown as titled sections, skipping empty ones. Each row is a
 * ContentListItem that reports taps through onItemClick.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.SearchResults
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.util.SecurityUtils

/**
 * Searches live channels, movies and series by name; results are grouped as the server groups
 * them. Like the home screen's quick search, a query shorter than two characters searches nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(onBack: () -> Unit, onItemClick: (StreamItem) -> Unit) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<SearchResults?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun search(text: String) {
        // Stored before the request, so the callback's staleness check compares against the latest
        // text.
        query = text
        // E.g. "a" or an empty field clears results and sends no request.
        if (text.length < 2) {
            results = null
            return
        }
        isSearching = true
        // The text is captured per call; each keystroke of two or more characters sends its own
        // request.
        apiService.search(text) { result ->
            Handler(Looper.getMainLooper()).post {
                // A late answer for an older query is dropped.
                if (text != query) return@post
                isSearching = false
                // Success clears any earlier error. Failure keeps the previous results and only
                // sets the message.
                result.onSuccess { results = it.results; errorMessage = null }
                    .onFailure { errorMessage = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Search") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Every change goes through search, including deletions.
            OutlinedTextField(
                value = query,
                onValueChange = { search(it) },
                placeholder = { Text("Search channels, movies and series...") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(8.dp)
            )
            if (isSearching) CircularProgressIndicator(modifier = Modifier.padding(8.dp))
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
            // A local val allows a smart cast of the delegated var.
            val found = results
            if (found != null) {
                // Sections always appear in this order: Live TV, Movies, Series.
                val groups = listOf("Live TV" to found.live, "Movies" to found.movies, "Series" to found.series)
                // When all three are empty, this message shows and the list below has no items.
                if (groups.all { it.second.isEmpty() }) {
                    Text("No results for \"$query\"", modifier = Modifier.padding(16.dp))
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Each non-empty group adds a header item with its count, then one row per
                    // item.
                    groups.filter { it.second.isNotEmpty() }.forEach { (title, items) ->
                        item {
                            Text("$title (${items.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp))
                        }
                        items(items) { item -> ContentListItem(item, onItemClick) }
                    }
                }
            }
        }
    }
}
