/*
 * Builds the content list for one category. It reads the category id, decoded name and content
 * type from the navigation arguments. The switcher starts with the categories already in the
 * shared state, then replaces them with a fresh list for that content type. Tapping a stream opens
 * a route chosen by its type: movie details or the live player, or a toast for series. The results
 * are passed to ContentListScreenWithSwitcher.
 */
package com.example.kayaliott

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.ui.screens.ContentListScreenWithSwitcher

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * allCategories is read only once, as the first list shown in the switcher; later loads change
 * only the local state, never this shared one.
 */
class ContentListDestination(
    private val apiService: ApiService,
    private val navController: NavHostController,
    private val allCategories: MutableState<List<Category>>
) {
    
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument gives an empty id, which is still passed to the screen.
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        val categoryName = backStackEntry.arguments?.getString("categoryName")?.let {
            URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) // Decode category name
        } ?: ""
        // A missing argument falls back to 0, which lands on the live branch below.
        val contentType = backStackEntry.arguments?.getInt("contentType") ?: 0 // 0 for Live, 1 for Movies, 2 for Series
        
        // Category switcher state - start with the already loaded categories
        val currentCategories = remember { mutableStateOf(allCategories.value) }
        
        // Load categories based on the content type
        LaunchedEffect(contentType) {
            // Any content type other than 1 or 2 loads live categories, so a value of 5 acts like
            // 0.
            val loadCategories: ((Result<CategoriesResponse>) -> Unit) -> Unit = when (contentType) {
                0 -> { callback -> apiService.getLiveCategories(false, callback) }
                1 -> { callback -> apiService.getMovieCategories(false, callback) }
                2 -> { callback -> apiService.getSeriesCategories(false, callback) }
                else -> { callback -> apiService.getLiveCategories(false, callback) }
            }
            
            // The callback posts to the main looper, so the Compose state is written on the main
            // thread whatever thread the API answers on.
            loadCategories { result ->
                Handler(Looper.getMainLooper()).post {
                    val newCategories = result.getOrNull()
                    // getOrNull is null on failure, and a response whose success flag is not true
                    // also leaves the first list in place.
                    if (result.isSuccess && newCategories?.success == true) {
                        currentCategories.value = newCategories.categories
                    }
                }
            }
        }
        
        // Keyed on navController, so recompositions reuse the same lambda unless the controller
        // changes.
        val goBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        val onStreamClick = remember(navController) {{ stream: StreamItem ->
            // Navigate to individual content based on type
            when (stream.stream_type) {
                "movie" -> {
                    // Navigate to movie details
                    val posterUrl = URLEncoder.encode(stream.stream_icon ?: "", "UTF-8")
                    // The poster URL is percent-encoded so its slashes stay inside one path
                    // segment; a missing icon gives a route like "movie/42/".
                    navController.navigate("movie/${stream.stream_id}/$posterUrl")
                }
                "series" -> {
                    // Show a toast with the series name
                    Toast.makeText(navController.context, "Series details coming soon: ${stream.name}", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // For live channels, navigate to the live player
                    val streamTitle = URLEncoder.encode(stream.name, "UTF-8")
                    // URLEncoder turns spaces into "+", so "My Channel" becomes "My+Channel",
                    // which the live player destination decodes back with URLDecoder.
                    navController.navigate("livePlayer/${stream.stream_id}/$streamTitle")
                }
            }
        }}
        
        // Passed by position, so the order must match the screen's parameters.
        ContentListScreenWithSwitcher(
            categoryName,
            categoryId,
            currentCategories.value,
            contentType,
            goBack,
            onStreamClick
        )
    }
}
