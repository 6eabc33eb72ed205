/*
 * Shows the poster, which Coil loads asynchronously from posterUrl through the supplied
 * ImageLoader. The image fills all the space the parent column gives it and is cropped so it
 * covers that space without distortion. The label is used as its content description.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.ImageLoader
import coil.compose.AsyncImage

class MovieDetailPosterImage(
    private val posterUrl: String,
    private val label: String,
    private val imageLoader: ImageLoader
) {
    @Composable
    fun ColumnScope.Content() {
    AsyncImage(
        model = posterUrl,
        contentDescription = label,
        imageLoader = imageLoader,
        modifier = Modifier
            .fillMaxSize(),
        contentScale = ContentScale.Crop
    )
    }
}
