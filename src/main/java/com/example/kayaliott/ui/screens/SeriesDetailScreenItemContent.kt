/*
 * Builds the top header item of a series detail list: a tappable 180dp banner with an optional
 * backdrop image, a dark vertical gradient, and a bottom-left row holding the poster, title and
 * metadata lines. The class only holds state and helpers handed in by its caller. Its single
 * composable reads seriesData.value during composition, so replacing that state's value recomposes
 * the header, and its one write, to showEnlargedImage, is how the caller learns of a tap. The
 * poster path goes through routeManager before loading, while the backdrop URL is used exactly as
 * stored.
 */
package com.example.kayaliott.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.network.RouteConnectionManager

/**
 * showEnlargedImage is only ever set to true here, never back to false; seriesName is the title
 * shown while seriesData is null or its name is null.
 */
class SeriesDetailScreenItemContent (private val showEnlargedImage: MutableState<Boolean>,
private val seriesData: MutableState<GeoSeries?>,
private val context: Context,
private val routeManager: RouteConnectionManager,
private val seriesName: String) {
    /**
     * Being an extension operator declared inside the class, this needs both an instance as
     * dispatch receiver and a LazyItemScope as extension receiver, so it can only be called from
     * within lazy item content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Children of a Box draw in declaration order, so the backdrop sits at the bottom, the
        // gradient darkens it, and the poster row is drawn on top; a tap anywhere in the 180dp
        // area, including on the poster, sets the enlarge flag.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clickable { showEnlargedImage.value = true },
            contentAlignment = Alignment.TopStart
        ) {
            // Backdrop
            seriesData.value?.backdrop_url?.let { backdropUrl ->
                if (backdropUrl.isNotBlank() && backdropUrl != "https://image.tmdb.org/t/p/w1280") {
                    // Blank values and the one fixed URL string checked above make no request,
                    // leaving only the gradient over the box background; Crop fills the whole
                    // banner and trims whatever overflows the 180dp height.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(backdropUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Backdrop",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // Gradient overlay
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                RoyalBlack.copy(alpha = 0.7f),
                                RoyalBlack
                            )
                        )
                    )
            )

            // Poster and info overlay
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // Poster
                seriesData.value?.cover?.let { cover ->
                    if (cover.isNotBlank()) {
                        // Unlike the backdrop, the cover is resolved through routeManager before
                        // loading; a blank cover skips the image entirely, so no 80x120dp slot is
                        // reserved.
                        val fullImageUrl = routeManager.getFullImageUrl(cover)
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(fullImageUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Poster",
                            modifier = Modifier
                                .width(80.dp)
                                .height(120.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                }

                // This spacer is added even when no poster is drawn, so in that case the text
                // starts 16dp further in than the row padding alone.
                Spacer(modifier = Modifier.width(16.dp))

                // Title and info
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title is capped at two lines with an ellipsis; the counts line further
                    // down pluralizes only "Season", so 1 gives "1 Season • 10 Episodes" and 0
                    // gives "0 Seasons", while "Episodes" is always plural.
                    Text(
                        text = seriesData.value?.name ?: seriesName,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.headlineSmall
                    )

                    // Rating, year, genre row
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only a rating above zero is shown, so zero or negative values hide the
                        // star entry and the spacedBy gap closes up.
                        seriesData.value?.let { series ->
                            if (series.rating > 0) {
                                Text(
                                    text = "⭐ ${series.rating}",
                                    color = RoyalGold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        // Any non-null year is shown through string interpolation with no blank or
                        // range check, unlike the genre below.
                        seriesData.value?.year?.let { year ->
                            Text(
                                text = "$year",
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }

                        // A blank genre is skipped just like a null one, so the row may end up
                        // with zero to three entries.
                        seriesData.value?.genre?.let { genre ->
                            if (genre.isNotBlank()) {
                                Text(
                                    text = genre,
                                    color = Color.White.copy(alpha = 0.7f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }

                    // Seasons/Episodes count
                    seriesData.value?.let { series ->
                        Text(
                            text = "${series.seasons_count} Season${if (series.seasons_count != 1) "s" else ""} • ${series.episodes_count} Episodes",
                            modifier = Modifier.padding(top = 4.dp),
                            color = DarkGold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }

}
