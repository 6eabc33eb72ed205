/*
 * Plays one movie. It reads the stream id and the URL-decoded stream URL and title from the back
 * stack entry, then hands them to VideoPlayerScreen together with the content type "movie" and a
 * callback that pops the back stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.VideoPlayerScreen

import java.net.URLDecoder

class MoviePlayerDestination(private val navController: NavHostController) {
    
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope, 
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument gives stream 0.
        val streamId = backStackEntry.arguments?.getInt("streamId") ?: 0
        // Decoded so that characters such as "%3A" and "%2F" are turned back into ":" and "/"; a
        // missing URL becomes an empty string.
        val streamUrl = backStackEntry.arguments?.getString("streamUrl")?.let { 
            URLDecoder.decode(it, "UTF-8") 
        } ?: ""
        val movieTitle = backStackEntry.arguments?.getString("movieTitle")?.let { 
            URLDecoder.decode(it, "UTF-8") 
        } ?: "Movie"
        
        val goBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        
        // streamId is passed twice, in the third and fifth positions.
        VideoPlayerScreen(
            streamUrl,
            movieTitle,
            streamId,
            "movie",
            streamId,
            onBack = goBack
        )
    }
}
