/*
 * Opens the player for one series episode. It reads the provider code, category, series id,
 * episode id and decoded episode title from the back stack entry. These values, with a back
 * callback that pops the stack, go to SeriesPlayerScreen.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.SeriesPlayerScreen

import java.net.URLDecoder

class SeriesPlayerDestination(private val navController: NavHostController) {
    
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope, 
        backStackEntry: NavBackStackEntry
    ) {
        // A missing provider code falls back to "s1".
        val providerCode = backStackEntry.arguments?.getString("providerCode") ?: "s1"
        val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
        // The series id is read as an Int and defaults to 0, while the episode id stays a String.
        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
        val episodeId = backStackEntry.arguments?.getString("episodeId") ?: ""
        // Only the title is URL-decoded, and a missing title shows as "Episode".
        val episodeTitle = backStackEntry.arguments?.getString("episodeTitle")?.let { 
            URLDecoder.decode(it, "UTF-8") 
        } ?: "Episode"
        
        val goBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        
        SeriesPlayerScreen(
            providerCode,
            categoryId,
            seriesId,
            episodeId,
            episodeTitle,
            goBack
        )
    }
}
