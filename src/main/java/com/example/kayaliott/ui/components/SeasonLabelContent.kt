/*
 * Draws a centred two-line season label, with the season tag above its episode count, as a
 * composable function object. The selected flag switches both lines between emphasised and dimmed
 * styling.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SeasonLabelContent(
  private val seasonNumber: Int,
  private val isSelectedSeason: Boolean,
  private val episodeCount: Int
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // For seasonNumber 3 this reads "S3". A selected season is full white and bold; any other is
      // 70% white at medium weight.
      Text(
          text = "S$seasonNumber",
          color = if (isSelectedSeason) Color.White else Color.White.copy(alpha = 0.7f),
          fontSize = 15.sp,
          fontWeight = if (isSelectedSeason) FontWeight.Bold else FontWeight.Medium,
      )
      // Shows the episodeCount passed in, so 12 reads "12 eps". It is gold when selected and 50%
      // white otherwise.
      Text(
          text = "$episodeCount eps",
          modifier = Modifier.padding(top = 2.dp),
          color = if (isSelectedSeason) Color(0xFFD4AF37) else Color.White.copy(alpha = 0.5f),
          fontSize = 10.sp,
      )
    }
  }
}
