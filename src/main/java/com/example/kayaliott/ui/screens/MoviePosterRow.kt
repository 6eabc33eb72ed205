/*
 * Renders a titled, sideways-scrolling strip of fixed-size poster cards from a list of path and
 * label pairs. Each path is turned into a full URL by routeManager, and PosterCardContent draws
 * the card body with the shared imageLoader. Tapping a card writes its URL and label into state
 * objects owned by the caller, then sets showZoomDialog to true, so the caller's zoom dialog can
 * read all three.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.example.kayaliott.network.RouteConnectionManager

@Composable
fun LazyItemScope.MoviePosterRow(
    posterPaths: List<Pair<String, String>>,
    routeManager: RouteConnectionManager,
    zoomedPosterUrl: MutableState<String?>,
    zoomedPosterLabel: MutableState<String>,
    showZoomDialog: MutableState<Boolean>,
    imageLoader: ImageLoader
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "More Posters",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))

        // A plain Row, not a lazy one, so every poster in the list is composed at once; it scrolls
        // sideways so posters past the screen edge can be reached.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair gives the image path first and the label second. An empty list still shows
            // the heading and both spacers, but no cards.
            posterPaths.forEach { (posterPath, flavors) ->
                val posterUrl = routeManager.getFullImageUrl(posterPath)

                // Each call returns a new lambda. The lambda sets the dialog flag last, after the
                // URL and label it will display.
                fun onPosterClick(url: String, label: String): () -> Unit {
                    return {
                        zoomedPosterUrl.value = url
                        zoomedPosterLabel.value = label
                        showZoomDialog.value = true
                    }
                }

                // Because remember is keyed on posterUrl and flavors, the same click handler is
                // kept across recompositions until either value changes.
                Card(
                    modifier = Modifier
                        .width(100.dp)
                        .height(150.dp)
                        .clickable(
                            onClick = remember(posterUrl, flavors) { onPosterClick(posterUrl, flavors) }
                        ),
                    shape = RoundedCornerShape(4.dp)
                ) {
                    // The label shown on the card is the same one handed to the zoom dialog on
                    // tap.
                    PosterCardContent(posterUrl, flavors, imageLoader)
                }
            }
        }

        // Adds a gap below the strip before whatever comes next.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
