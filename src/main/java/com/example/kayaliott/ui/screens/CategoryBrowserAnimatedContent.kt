/*
 * Renders a search card whose heading and search field respond to the selected tab, with all state
 * held in MutableState objects that the caller passes in and also reads. Typing writes the query
 * into globalSearchQuery. From two characters on, each keystroke hands the shared states to
 * performGlobalSearch, while shorter input only sets showGlobalResults to false. The placeholder
 * and trailing icon go to CategoryBrowserPlaceholder and CategoryBrowserTrailing with the same
 * state holders, and a progress row appears whenever isGlobalSearching is true.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.StreamItem

/**
 * Headings indexed by tab number: tabs 0, 1, 5, 6 and 7 share the plain text, while 2, 3 and 4 add
 * a suffix naming the kind of item searched.
 */
private const val GLOBAL_SEARCH_DESC_BY_TAB_0 = "🔍 Quick Search"
private const val GLOBAL_SEARCH_DESC_BY_TAB_1_TV = "🔍 Quick Search"
private const val GLOBAL_SEARCH_DESC_BY_TAB_2_LIVE = "🔍 Quick Search - Find Any Channel"
private const val GLOBAL_SEARCH_DESC_BY_TAB_3_MOVIES = "🔍 Quick Search - Find Any Movie"
private const val GLOBAL_SEARCH_DESC_BY_TAB_4_SERIES = "🔍 Quick Search - Find Any Series"
private const val GLOBAL_SEARCH_DESC_BY_TAB_5 = "🔍 Quick Search"
private const val GLOBAL_SEARCH_DESC_BY_TAB_6 = "🔍 Quick Search"
private const val GLOBAL_SEARCH_DESC_BY_TAB_7 = "🔍 Quick Search"

/**
 * Keeps references to state holders created by the caller, so reads and writes here and in the
 * caller go through the same instances.
 */
class CategoryBrowserAnimatedContent(
    private val apiService: ApiService,
    private val selectedTab: MutableIntState,
    private val globalSearchQuery: MutableState<String>,
    private val showGlobalResults: MutableState<Boolean>,
    private val isGlobalSearching: MutableState<Boolean>,
    private val globalSearchResults: MutableState<List<StreamItem>>,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
     * animated-visibility content block, though the body uses no member of that scope.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Description text based on current tab
                val description = when (selectedTab.intValue) {
                    // Any value outside 0 to 7, for example 9 or -1, falls through to else and
                    // shows the tab 0 heading.
                    0 -> GLOBAL_SEARCH_DESC_BY_TAB_0
                    1 -> GLOBAL_SEARCH_DESC_BY_TAB_1_TV
                    2 -> GLOBAL_SEARCH_DESC_BY_TAB_2_LIVE
                    3 -> GLOBAL_SEARCH_DESC_BY_TAB_3_MOVIES
                    4 -> GLOBAL_SEARCH_DESC_BY_TAB_4_SERIES
                    5 -> GLOBAL_SEARCH_DESC_BY_TAB_5
                    6 -> GLOBAL_SEARCH_DESC_BY_TAB_6
                    7 -> GLOBAL_SEARCH_DESC_BY_TAB_7
                    else -> GLOBAL_SEARCH_DESC_BY_TAB_0
                }

                Text(
                    text = description,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // Search bar with tab-specific placeholder
                val onQueryChange: (String) -> Unit = remember(apiService, selectedTab) { { it: String ->
                    globalSearchQuery.value = it
                    // The handler is remembered against the apiService and selectedTab holder
                    // objects, not the tab's current value, so it is rebuilt only when those
                    // references change. Empty or one-character input, for example after clearing
                    // the field, skips the search, and "ab" is the shortest text that starts one.
                    if (it.length >= 2) {
                        performGlobalSearch(apiService, showGlobalResults, isGlobalSearching, selectedTab, globalSearchResults, it)
                    } else {
                        // Only hides the results: globalSearchResults and isGlobalSearching are
                        // left untouched, so the previous list stays in its state holder.
                        showGlobalResults.value = false
                    }
                } }
                // The displayed text always comes from globalSearchQuery, so the field shows only
                // what onQueryChange or another writer has stored there.
                OutlinedTextField(
                    value = globalSearchQuery.value,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { CategoryBrowserPlaceholder(selectedTab) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = { CategoryBrowserTrailing(globalSearchQuery, showGlobalResults, globalSearchResults) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface
                    )
                )

                // Search status
                if (isGlobalSearching.value) {
                // Shown only while isGlobalSearching is true. This composable never sets that flag
                // itself, so whatever starts and ends the search must toggle it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 20 dp spinner with an 8 dp gap keeps the status row compact beside the
                    // small label.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = "Searching...", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
