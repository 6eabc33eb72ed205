package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.example.kayaliott.models.MovieMetadata

/**
 * A poster card's content: the poster filling the card (MovieDetailPosterImage), described by its
 * label and, when given, the movie's name.
 */
@Composable
fun PosterCardContent(posterUrl: String, posterLabel: String, imageLoader: ImageLoader, movie: MovieMetadata? = null) {
    val description = movie?.let { "${it.name} - $posterLabel" } ?: posterLabel
    Column(modifier = Modifier.fillMaxSize()) {
        with(MovieDetailPosterImage(posterUrl, description, imageLoader)) { Content() }
    }
}

/** The release year on its badge. */
@Composable
fun YearBadge(year: Int) {
    Text("$year", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/** A filled red heart for a favorite movie, an outlined one otherwise. */
@Composable
fun MovieDetailFavoriteIcon(isFavorited: MutableState<Boolean>) {
    Icon(
        imageVector = if (isFavorited.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = if (isFavorited.value) "Remove from favorites" else "Add to favorites",
        tint = if (isFavorited.value) Color(0xFFFF3B5C) else MaterialTheme.colorScheme.onSurface
    )
}
