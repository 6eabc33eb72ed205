/*
 * Draws the quick-navigator toggle icon, choosing the icon and its accessibility label from the
 * navigator's open flag.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reading showQuickNavigator.value here makes the icon recompose whenever the flag flips.
 */
@Composable
private fun QuickNavigatorIcon(showQuickNavigator: MutableState<Boolean>) {
    Icon(
        imageVector = if (showQuickNavigator.value) Icons.Default.Close else Icons.Default.Menu,
        contentDescription = if (showQuickNavigator.value) "Close Navigator" else "Open Navigator",
        tint = RoyalGold,
    )
}
