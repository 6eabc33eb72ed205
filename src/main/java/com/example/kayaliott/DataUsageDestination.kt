/*
 * Wraps the data usage analytics screen as a navigation destination. Its back action pops the
 * current entry off the held controller's back stack.
 */
package com.example.kayaliott

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.kayaliott.ui.screens.DataUsageAnalyticsScreen

/**
 * Composable for the Data Usage Analytics screen
 */
internal class DataUsageDestination(
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The animation scope and back-stack entry are not used, because the screen needs only a
        // back callback.
        DataUsageAnalyticsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
