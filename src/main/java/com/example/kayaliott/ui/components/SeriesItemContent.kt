/*
 * Renders one series entry as its name stacked over its season count, using slightly more vertical
 * padding than the category entry. Being selected only restyles the text, giving a bold white name
 * and an accent-coloured count. Nothing here reacts to input.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.models.GeoSeries

@Composable
fun SeriesItemContent(
    series: GeoSeries,
    isSelectedSeries: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is capped at two lines and cut with an ellipsis. Unselected series show it at
        // 70% opacity and normal weight.
        Text(
            text = series.name,
            color = if (isSelectedSeries) Color.White else Color.White.copy(0.7f),
            fontSize = 13.sp,
            fontWeight = if (isSelectedSeries) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // A seasons_count of 3 becomes "3 seasons". Selection swaps the 50% white for the fixed
        // accent colour.
        Text(
            text = "${series.seasons_count} seasons",
            modifier = Modifier.padding(top = 2.dp),
            color = if (isSelectedSeries) Color(0xFFD4AF37) else Color.White.copy(0.5f),
            fontSize = 10.sp
        )
    }
}
