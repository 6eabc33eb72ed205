/*
 * Shows the search icon tinted with the theme's primary colour while the caller-owned boolean
 * state is true, and onSurface while it is false. The class only reads that state, so toggling it
 * elsewhere recomposes the tint.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SearchIconContent(
    private val showSearchBars: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Toggle Search",
            tint = if (showSearchBars.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
    }
}
