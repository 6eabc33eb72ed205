/*
 * Shows a series' details from its route arguments and opens chosen episodes in the series player.
 * The provider code, category id and series id are passed unchanged into each episode's player
 * route, next to the episode id and an encoded title.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.kayaliott.ui.screens.SeriesDetailScreen
import java.net.URLDecoder
import java.net.URLEncoder

class SeriesDetailRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing string arguments become empty strings and a missing id becomes 0, so the screen
        // always gets non-null values.
        val providerCode = backStackEntry.arguments?.getString("providerCode") ?: ""
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
        // The name was URL-encoded when the route was built, so decoding restores spaces and
        // reserved characters. With no name the title is "Series".
        val seriesName = backStackEntry.arguments?.getString("seriesName")?.let {
            URLDecoder.decode(it, "UTF-8")
        } ?: "Series"

        // An episode with no title is labelled from its season and episode numbers, so season 2
        // episode 5 gives "S2E5". That label is then encoded like any other free-text segment.
        SeriesDetailScreen(
            providerCode = providerCode,
            categoryId = categoryId,
            seriesId = seriesId,
            seriesName = seriesName,
            onBack = { navController.popBackStack() },
            onEpisodeClick = { episode ->
                val titleEncoded = URLEncoder.encode(
                    episode.title ?: "S${episode.season_number}E${episode.episode_number}",
                    "UTF-8"
                )
                navController.navigate("series_player/$providerCode/$categoryId/$seriesId/${episode.episode_id}/$titleEncoded")
            }
        )
    }
}
