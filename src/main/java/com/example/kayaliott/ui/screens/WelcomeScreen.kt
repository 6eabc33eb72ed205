/*
 * Builds the home start page from its parameters alone: a greeting, an optional spinner and status
 * line, a grid with a card for each tab 1 to 7, and an optional logout button. A card click passes
 * that tab's number, not its grid position, to onTabSelected. The screen keeps no state of its
 * own, so every change comes from the caller recomposing it with new values. The tests find these
 * cards by their label text, so changing a label breaks them.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.kayaliott.models.EnhancedUserInfo

/** The home screen's tabs 1 to 7, in CategoryTabsContent's order. */
private val WELCOME_TABS = listOf(
    1 to "❤️ Favorites", 2 to "📺 Live TV", 3 to "🎬 Movies", 4 to "📽️ Series",
    5 to "🌐 Network Stats", 6 to "ℹ️ About", 7 to "⬆️ Version Check"
)

/**
 * Start page of the home screen: a card for each other tab, which selects it.
 */
@Composable
fun WelcomeScreen(
    onTabSelected: (Int) -> Unit,
    userInfo: EnhancedUserInfo?,
    isLoading: Boolean,
    statusMessage: String?,
    onLogout: (() -> Unit)?
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Shows the user's name when userInfo is present, otherwise the generic title;
        // AppTest.launchLoggedIn waits for that generic title after signing in.
        Text(
            text = userInfo?.let { "Welcome, ${it.username}" } ?: "Welcome to Kayali OTT",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // The spinner and status line are independent, so both can show at once.
        if (isLoading) CircularProgressIndicator()
        statusMessage?.let { Text(it, textAlign = TextAlign.Center) }
        // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows: at 360dp,
        // 16dp padding per side and 8dp content padding per side leave 312dp, enough for two
        // columns and their 10dp gap (310dp). weight(1f) gives the grid the leftover height, which
        // keeps the logout button below it on screen.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Destructures each pair into the tab number sent to onTabSelected and the label
            // shown.
            items(WELCOME_TABS) { (index, label) ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onTabSelected(index) }) {
                    Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(20.dp))
                }
            }
        }
        // No logout button appears when the caller passes null.
        onLogout?.let { TextButton(onClick = it) { Text("Logout") } }
    }
}
