package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.GeoSeriesCategoriesScreen

import java.net.URLEncoder

class GeoSeriesCategoriesDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        GeoSeriesCategoriesScreen(
            onCategoryClick = { category ->
                val displayName =
                    category.display_name
                        ?: category.category_name
                val encodedName =
                    URLEncoder.encode(
                        displayName,
                        "UTF-8"
                    )
                navController.navigate(
                    "geo_series_category/${category.provider_code}/${category.category_id}/$encodedName"
                )
            },
            onBack = {
                navController.navigate("home") {
                    // Replaces the existing home entry (which would hand off to the series again)
                    // with a new one on Welcome, so repeated back presses do not stack home copies.
                    popUpTo("home") { inclusive = true }
                }
            }
        )
    }
}
