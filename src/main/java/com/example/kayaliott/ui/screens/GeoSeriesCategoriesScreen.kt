/*
 * Lists every provider's series categories in a grid. ProviderManager exposes loadingState and
 * providerData as flows collected into Compose state. The screen only triggers initialize() on
 * entry and then redraws as those flows emit. While loading, a progress line names the provider
 * being loaded with a loaded/total count. Each card's colour and provider label come from
 * ProviderColors, keyed by the category's provider_code. Tapping a card hands that category to
 * onCategoryClick.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.utils.ProviderColors

/**
 * The series categories of every provider, each card tinted and labelled by its provider; the
 * providers load through ProviderManager, whose progress is shown meanwhile.
 */
@Composable
fun GeoSeriesCategoriesScreen(onCategoryClick: (SeriesCategory) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val providerManager = remember { ProviderManager.getInstance(context) }
    // Each emission of either flow recomposes the screen with the newest value.
    val loading by providerManager.loadingState.collectAsState()
    val data by providerManager.providerData.collectAsState()

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { providerManager.initialize() }

    Column(modifier = Modifier.fillMaxSize().background(RoyalBlack)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text("Series", color = RoyalGold, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        when {
            // Loading is checked first, so categories that have already arrived stay hidden until
            // isLoading turns false.
            loading.isLoading -> Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = RoyalGold)
                // With no current provider the name falls back to "providers", e.g. "Loading
                // providers (0/3)".
                Text(
                    "Loading ${loading.currentProvider ?: "providers"} (${loading.loadedProviders}/${loading.totalProviders})",
                    color = Color.White, modifier = Modifier.padding(16.dp)
                )
            }
            // Shown only after loading ends with allCategories empty.
            data.allCategories.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No series categories available", color = Color.White)
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(getResponsiveGridColumns()),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each card's click forwards its own category, captured per item.
                items(data.allCategories) { category -> SeriesCategoryCard(category) { onCategoryClick(category) } }
            }
        }
    }
}

@Composable
private fun SeriesCategoryCard(category: SeriesCategory, onClick: () -> Unit) {
    // The card's background is the dark variant of the provider's colour, so categories from
    // different providers stand apart.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = ProviderColors.getProviderColorDark(category.provider_code))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(ProviderColors.getProviderName(category.provider_code), color = Color.White,
                style = MaterialTheme.typography.labelSmall)
            // Long names are cut at two lines so cards in a row stay close in height.
            Text(category.display_name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2)
            Text("${category.series_count} series", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
