/*
 * Opens the movie player for a route. It reads the movieId and the URL-encoded movieTitle from the
 * back stack entry, decodes the title, and passes both to MoviePlayerScreen with a back action
 * that pops this entry.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.MoviePlayerScreen
import java.net.URLDecoder

class MoviePlayerRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // If the arguments bundle is missing, the id becomes 0 and the title falls back to
        // "Movie".
        val movieId = backStackEntry.arguments?.getInt("movieId") ?: 0
        val movieTitle = backStackEntry.arguments?.getString("movieTitle")?.let {
            URLDecoder.decode(it, "UTF-8")
        } ?: "Movie"

        MoviePlayerScreen(
            movieId = movieId,
            movieTitle = movieTitle,
            onBack = { navController.popBackStack() }
        )
    }
}
