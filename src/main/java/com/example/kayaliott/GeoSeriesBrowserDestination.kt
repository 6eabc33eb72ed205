/*
 * Reads a provider code, a category id and a URL-encoded category name from the back-stack
 * arguments and shows that category's series list. A tapped series opens a detail route built from
 * the same provider and category, plus the series id and its encoded name. Back pops this entry.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.GeoSeriesBrowserScreen

import java.net.URLDecoder
import java.net.URLEncoder

class GeoSeriesBrowserDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val providerCode =
            backStackEntry.arguments
                ?.getString("providerCode") ?: ""
        val categoryId =
            backStackEntry.arguments
                ?.getString("categoryId") ?: ""
        // The name arrives URL-encoded, so it is decoded before display. If it is absent, "Series"
        // is used, and decoding leaves that unchanged.
        val displayName =
            URLDecoder.decode(
                backStackEntry.arguments
                    ?.getString("categoryName") ?: "Series",
                "UTF-8"
            )

        GeoSeriesBrowserScreen(
            categoryId = categoryId,
            providerCode = providerCode,
            categoryName = displayName,
            onSeriesClick = { series ->
                val encodedName =
                    URLEncoder.encode(
                        series.name,
                        "UTF-8"
                    )
                navController.navigate(
                    "series_detail/$providerCode/$categoryId/${series.id}/$encodedName"
                )
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
