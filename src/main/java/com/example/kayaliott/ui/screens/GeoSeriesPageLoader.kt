/*
 * Fetches one page of 50 series for a provider category and writes the outcome into the caller's
 * shared states. It reads currentPage but never advances it, and it only ever clears isLoading.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoSeries

// Page 1 replaces the list; later pages are appended to it.
internal suspend fun loadGeoSeriesPage(
    providerManager: ProviderManager,
    providerCode: String,
    categoryId: String,
    currentPage: MutableIntState,
    series: MutableState<List<GeoSeries>>,
    hasNextPage: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    val result = providerManager.getSeriesForCategory(
        providerCode, categoryId, currentPage.intValue, 50
    )
    result.onSuccess { response ->
        series.value = if (currentPage.intValue == 1) {
            response.series
        } else {
            series.value + response.series
        }
        hasNextPage.value = response.pagination.has_next
        isLoading.value = false
    }
    result.onFailure {
        // A failed later page keeps the series already shown, so only a failed first page empties
        // the list; hasNextPage is left unchanged.
        if (currentPage.intValue == 1) series.value = emptyList()
        isLoading.value = false
    }
}
