/*
 * Draws the action row for a movie detail list: a play button, a heart that toggles the favorite,
 * and a report button, followed by a 16dp gap. The caller owns the two MutableState values. The
 * heart flips isFavorited and mirrors the new value into FavoritesManager. The report button only
 * sets showReportDialog to true. Content is an extension on LazyItemScope, so it is called from
 * inside a lazy list item.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.MovieMetadata

class MovieDetailActionsItem(
    private val onPlay: () -> Unit,
    private val favoritesManager: FavoritesManager,
    private val streamId: Int,
    private val movie: MovieMetadata,
    private val originalPosterPath: String,
    private val isFavorited: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
    // Play and Report split the width left after the fixed 56dp heart and two 8dp gaps in a 1 to
    // 0.7 ratio. For example, a 360dp row minus 32dp padding leaves 256dp, so Play gets about
    // 151dp and Report about 105dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Play button
        Button(
            onClick = onPlay,
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Play Movie")
        }

        // Heart button toggling the favorite state
        val favoriteToggle = {
            isFavorited.value = !isFavorited.value
            if (isFavorited.value) {
                // Favorites store the original poster path
                favoritesManager.addMovie(streamId, movie.name, originalPosterPath)
            } else {
                // Removal is keyed by streamId alone.
                favoritesManager.removeMovie(streamId)
            }
        }
        IconButton(
            onClick = favoriteToggle,
            modifier = Modifier.size(56.dp)
        ) {
            // The icon gets the same state object the toggle writes, so it recomposes after each
            // tap.
            MovieDetailFavoriteIcon(isFavorited = isFavorited)
        }

        // Report button with amber content color
        OutlinedButton(
            onClick = { showReportDialog.value = true },
            modifier = Modifier.weight(0.7f),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF9800))
        ) {
            Text("Report")
        }
    }

    // Emitted after the Row in the same item, so the gap sits below the actions.
    Spacer(modifier = Modifier.height(16.dp))
    }
}
