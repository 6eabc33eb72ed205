/*
 * Renders the size of the given episode list as a small, bold, gold label, packaged as a
 * composable function object so it can fill any @Composable () -> Unit slot.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoEpisode

internal class EpisodeCountContent(private val episodesForSelectedSeason: List<GeoEpisode>) :
    @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Text(
        text = episodesForSelectedSeason.size.toString(),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFFD4AF37),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}
