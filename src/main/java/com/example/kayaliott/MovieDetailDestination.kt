/*
 * Reads a stream id and an optional URL-encoded poster path from the route arguments, then shows
 * the movie's detail screen. Play opens the player route with the movie's stream id and encoded
 * name. Back pops this entry.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.MovieDetailScreen

class MovieDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no argument bundle, or no such key, the id is 0.
        val streamId =
            backStackEntry.arguments?.getInt("streamId") ?: 0
        val encodedPoster =
            backStackEntry.arguments?.getString("originalPoster")
        // The poster stays null when absent. Only a present value is decoded, so "a%2Fb.jpg"
        // becomes "a/b.jpg".
        val decodedPoster = encodedPoster?.let {
            java.net.URLDecoder.decode(
                it,
                "UTF-8"
            )
        }

        MovieDetailScreen(
            streamId = streamId,
            originalPosterPath = decodedPoster,
            onBack = { navController.popBackStack() },
            onPlay = { movie ->
                val title = java.net.URLEncoder.encode(
                    movie.name,
                    "UTF-8"
                )
                navController.navigate("movie_player/${movie.stream_id}/$title")
            }
        )
    }
}
