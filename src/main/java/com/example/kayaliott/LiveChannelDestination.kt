/*
 * Opens the live player for one channel. It reads the channel id and the URL-decoded title from
 * the back stack entry and passes them to LiveChannelPlayerScreen with a back callback that pops
 * the stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kayaliott.ui.screens.LiveChannelPlayerScreen

import java.net.URLDecoder

class LiveChannelDestination(private val navController: NavHostController) {
    
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope, 
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument gives channel 0.
        val channelId = backStackEntry.arguments?.getInt("channelId") ?: 0
        // The title was URL-encoded when the route was built, so "My+Channel" shows as "My
        // Channel"; with no argument, "Live Channel" is used.
        val channelTitle = backStackEntry.arguments?.getString("channelTitle")?.let { 
            URLDecoder.decode(it, "UTF-8") 
        } ?: "Live Channel"
        
        val goBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        
        LiveChannelPlayerScreen(
            channelId,
            channelTitle,
            goBack
        )
    }
}
