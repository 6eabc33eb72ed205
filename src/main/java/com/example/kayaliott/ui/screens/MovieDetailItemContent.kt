/*
 * Renders one movie's detail row for a lazy list: a text column on the left and, when a thumbnail
 * is given, a clickable poster card on the right. Each optional field (year, rating, duration,
 * verification badge) appears only when present, so the column shrinks to just the title when all
 * are null. Tapping the poster does not open anything itself. It pushes the full image URL and
 * label out through three caller-supplied callbacks, which leaves the zoom dialog's state with the
 * caller. The poster body is drawn by PosterCardContent with the shared ImageLoader.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.example.kayaliott.models.MovieMetadata
import com.example.kayaliott.network.RouteConnectionManager

/**
 * thumbnailPoster is a (path, label) pair. A null value drops the whole poster card and lets the
 * text column take the full row width.
 */
@Composable
fun LazyItemScope.MovieDetailItemContent(
    movie: MovieMetadata,
    posterPaths: List<Pair<String, String>>,
    thumbnailPoster: Pair<String, String>?,
    imageLoader: ImageLoader,
    routeManager: RouteConnectionManager,
    onSetZoomedPosterUrl: (String) -> Unit,
    onSetZoomedPosterLabel: (String) -> Unit,
    onSetShowZoomDialog: (Boolean) -> Unit
) {
    // Top alignment keeps the title level with the top of the 220dp poster instead of centering
    // the shorter text column against it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the column whatever width remains after the fixed 150dp card and the
        // 12dp gap. With no card, it fills the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(movie.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            // Each optional field is followed by its own 8dp spacer inside its let block, so a
            // missing field leaves no empty gap.
            movie.year?.let {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) { YearBadge(it) }
                Spacer(Modifier.height(8.dp))
            }
            movie.rating?.let {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = "Rating",
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFFFFC107)
                    )
                    Spacer(Modifier.width(4.dp))
                    // Formats with one decimal in the default locale, so 7.46 becomes "7.5/10" and
                    // 8.0 becomes "8.0/10". In a locale with a comma separator it reads "7,5/10".
                    Text(String.format("%.1f/10", it), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(8.dp))
            }
            movie.duration?.let {
                // Appends the unit to the raw value, so 142 is shown as "142 min".
                Text("$it min", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
            // The badge needs both conditions: an omdb_found of null or false hides it, as does
            // any status other than exactly "VALID".
            movie.validation?.let { v ->
                if (v.omdb_found == true && v.validation_status == "VALID") {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = "Verified",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF4CAF50)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("OMDB Verified", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Destructures the pair as path first and label second. routeManager turns the path into a
        // loadable URL, which both the card and the zoom use.
        thumbnailPoster?.let { (thumbPath, thumbLabel) ->
            val fullImageUrl = routeManager.getFullImageUrl(thumbPath)
            // remember, keyed on URL and label, keeps the same click lambda across recompositions
            // and rebuilds it only when either of these changes.
            Card(
                modifier = Modifier
                    .width(150.dp)
                    .height(220.dp)
                    .clickable(
                        onClick = remember(fullImageUrl, thumbLabel) {
                            {
                                // URL and label are set before the dialog flag becomes true, so
                                // the dialog opens with this poster's values rather than stale
                                // ones.
                                onSetZoomedPosterUrl(fullImageUrl)
                                onSetZoomedPosterLabel(thumbLabel)
                                onSetShowZoomDialog(true)
                            }
                        }
                    ),
                shape = RoundedCornerShape(8.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // Receives the resolved URL rather than the raw path, so the card and the zoom
                // dialog load the same image.
                PosterCardContent(
                    posterUrl = fullImageUrl,
                    posterLabel = thumbLabel,
                    movie = movie,
                    imageLoader = imageLoader
                )
            }
            posterPaths.size
        }
    }
}
