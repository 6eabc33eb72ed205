/*
 * Connects the category browser screen to navigation and the API. Each user action passed to
 * CategoryBrowserScreen is a lambda that builds a route string, URL-encodes any free-text segment,
 * and navigates with the shared NavHostController. A category click also fills the caller's
 * allCategories state once, fetching the list for that content type and writing it on the main
 * thread. A series click splits category_id at the first colon, and if there is no colon the
 * provider is "cpe".
 */
package com.example.kayaliott

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.GeoSeriesCategory
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.screens.CategoryBrowserScreen
import com.google.gson.Gson
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The caller owns allCategories. This route only writes to it, and only while the list is still
 * empty.
 */
class CategoryBrowserRoute(
    private val navController: NavHostController,
    private val apiService: ApiService,
    private val allCategories: MutableState<List<Category>>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val gson = Gson()
        
        // handleCategoryClick
        val onCategoryClick: (Category, Int) -> Unit = { category, contentType ->
            val encodedCategoryName = URLEncoder.encode(
                category.category_name,
                StandardCharsets.UTF_8.toString()
            )
            navController.navigate("content/${category.category_id}/$encodedCategoryName/$contentType")

            // load the categories only if none have been loaded yet
            if (allCategories.value.isEmpty()) {
                // The content type picks which category list to fetch: 0 is live, 1 is movie, 2 is
                // series, and any other value falls back to live. Wrapping each call in a lambda
                // lets one result handler below serve all three.
                val action: ((Result<CategoriesResponse>) -> Unit) -> Unit = when (contentType) {
                    0 -> { callback -> apiService.getLiveCategories(false, callback) }
                    1 -> { callback -> apiService.getMovieCategories(false, callback) }
                    2 -> { callback -> apiService.getSeriesCategories(false, callback) }
                    else -> { callback -> apiService.getLiveCategories(false, callback) }
                }

                // The result is posted to the main Looper so the Compose state is written on the
                // main thread. Only a successful Result whose response has success set replaces
                // the list. A failure leaves the list empty, so the next category click fetches
                // again.
                action { result ->
                    Handler(Looper.getMainLooper()).post {
                        result.getOrNull()?.takeIf { it.success }?.let { response ->
                            allCategories.value = response.categories
                        }
                    }
                }
            }
        }

        // handleLogout
        val onLogout: () -> Unit = {
            apiService.logout()
            navController.navigate("login") {
                // Popping "home" inclusively removes it and every entry above it, so Back from the
                // login screen cannot return to the browser.
                popUpTo("home") { inclusive = true }
            }
        }

        // handleSearch
        val onSearch: () -> Unit = {
            navController.navigate("search")
        }

        // handleItemClick
        val onItemClick: (StreamItem) -> Unit = { item ->
            when (item.stream_type) {
                "movie" -> {
                    val posterEncoded = URLEncoder.encode(item.stream_icon ?: "", "UTF-8")
                    navController.navigate("movie/${item.stream_id}/$posterEncoded")
                }
                "series" -> {
                    // No series screen from here yet; only show a notice
                    Toast.makeText(navController.context, "Series details coming soon: ${item.name}", Toast.LENGTH_SHORT).show()
                }
                else -> { // Live
                    // Any stream_type other than "movie" or "series" reaches this branch.
                    // URLEncoder turns spaces into '+', so "Sky News" becomes "Sky+News", and
                    // URLDecoder turns it back.
                    val nameEncoded = URLEncoder.encode(item.name, "UTF-8")
                    navController.navigate("livePlayer/${item.stream_id}/$nameEncoded")
                }
            }
        }

        // onSeriesClick for GeoSeries
        val onSeriesClick: (GeoSeries) -> Unit = { series ->
            // category_id format is "providerCode:categoryId" e.g. "cpe:99"
            val catId = series.category_id ?: "cpe:0"
            val parts = if (catId.contains(":")) catId.split(":", limit = 2) else listOf("cpe", catId)
            val providerCode = parts[0]
            val categoryId = parts[1]
            val nameEncoded = URLEncoder.encode(series.name, "UTF-8")
            navController.navigate("series_detail/$providerCode/$categoryId/${series.id}/$nameEncoded")
        }

        // onGeoCategoryClick for GeoSeriesCategory
        val onGeoCategoryClick: (GeoSeriesCategory) -> Unit = { cat ->
            val nameEncoded = URLEncoder.encode(cat.display_name ?: cat.category_name, "UTF-8")
            navController.navigate("geo_series_category/${cat.provider_code}/${cat.category_id}/$nameEncoded")
        }

        // onGeoSeriesCategoriesClick
        val onGeoSeriesCategoriesClick: () -> Unit = {
            navController.navigate("geo_series_categories")
        }

        // Every callback here only navigates, apart from the series notice and the category fetch.
        // The analytics click builds its route inline.
        CategoryBrowserScreen(
            onCategoryClick = onCategoryClick,
            onLogout = onLogout,
            onSearchClick = onSearch,
            onItemClick = onItemClick,
            onSeriesClick = onSeriesClick,
            onGeoSeriesCategoryClick = onGeoCategoryClick,
            onSeriesTabClick = onGeoSeriesCategoriesClick,
            onAnalyticsClick = { navController.navigate("analytics") }
        )
    }
}
