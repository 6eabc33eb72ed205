/*
 * Turns a tapped search result into navigation based on its stream type. A movie goes to a movie
 * route carrying its id and URL-encoded poster. A series only shows a toast. Any other type opens
 * the live player with an encoded title. Back simply pops the controller's stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.kayaliott.ui.screens.SearchScreen

/**
 * Composable for the Search screen.
 */
internal class SearchDestination(
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
         SearchScreen(
             onBack = { navController.popBackStack() },
             onItemClick = { item ->
                 when (item.stream_type) {
                     "movie" -> {
                         // A missing icon still yields a poster segment, so the route always has
                         // three parts.
                         val posterUrl = item.stream_icon ?: ""
                         // Encoding turns slashes and other reserved characters into escapes, so a
                         // poster URL cannot split the route path.
                         val encodedPoster = java.net.URLEncoder.encode(posterUrl, "UTF-8")
                         navController.navigate("movie/${item.stream_id}/$encodedPoster")
                     }
                     "series" -> {
                         // Series have no destination here, so tapping one leaves the user on the
                         // search screen.
                         android.widget.Toast.makeText(navController.context, "Series details coming soon: ${item.name}", android.widget.Toast.LENGTH_SHORT).show()
                     }
                     else -> {
                         // Live stream
                         val encodedTitle = java.net.URLEncoder.encode(item.name, "UTF-8")
                         // Every stream type other than movie or series ends up here, with the
                         // name encoded for the same reason as the poster.
                         navController.navigate("livePlayer/${item.stream_id}/$encodedTitle")
                     }
                 }
             }
         )
    }
}
