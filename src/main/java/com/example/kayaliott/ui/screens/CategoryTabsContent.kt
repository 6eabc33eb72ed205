/*
 * Builds a header row of the logo image followed by eight compact tabs, indices 0 to 7, that share
 * one caller-owned MutableIntState. Implementing the composable function type lets an instance be
 * passed and invoked wherever composable content is expected.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.kayaliott.R

private class CategoryTabsContent(
    private val selectedTab: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.logo_khayali),
                contentDescription = "Khayali OTT",
                modifier = Modifier.height(36.dp)
            )
            // The inner row spaces the tabs 4dp apart, tighter than the 8dp gap between the logo
            // and the tab group.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab compares the shared index with its own number to get its selected flag,
                // and stores that number when clicked. With intValue 3, only the fourth tab gets
                // true; tapping the first tab sets the index to 0.
                CompactTab("🏠", selectedTab.intValue == 0) { selectedTab.intValue = 0 }
                CompactTab("❤️", selectedTab.intValue == 1) { selectedTab.intValue = 1 }
                CompactTab("📺", selectedTab.intValue == 2) { selectedTab.intValue = 2 }
                CompactTab("🎬", selectedTab.intValue == 3) { selectedTab.intValue = 3 }
                CompactTab("📽️", selectedTab.intValue == 4) { selectedTab.intValue = 4 }
                CompactTab("🌐", selectedTab.intValue == 5) { selectedTab.intValue = 5 }
                CompactTab("ℹ️", selectedTab.intValue == 6) { selectedTab.intValue = 6 }
                CompactTab("⬆️", selectedTab.intValue == 7) { selectedTab.intValue = 7 }
            }
        }
    }
}
