/*
 * Fetches the series of one category through the manager and writes them into Compose state that
 * the caller owns. On success the list is replaced. On failure only a message is printed and the
 * old list stays. Both paths clear the loading flag, so the caller should set it to true before
 * calling.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries

internal suspend fun loadCategorySeries(
    manager: ProviderManager, geoProviderCode: String, targetCategoryId: String,
    seriesInCategory: MutableState<List<GeoSeries>>,
    isLoadingSeriesList: MutableState<Boolean>,
) {
    val result = manager.getSeriesForCategory(geoProviderCode, targetCategoryId, 1, 500)
    result.onSuccess { page ->
        seriesInCategory.value = page.series
        println("SeriesPlayerScreen: Loaded ${seriesInCategory.value.size} series for category $targetCategoryId")
        isLoadingSeriesList.value = false
    }
    result.onFailure { error ->
        println("SeriesPlayerScreen: Failed to load series: ${error.message}")
        // The flag is cleared here too, so a failed request does not leave the loading indicator
        // running.
        isLoadingSeriesList.value = false
    }
}
