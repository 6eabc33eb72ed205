/*
 * Draws one category entry as its name above its series count, both left-aligned in a full-width
 * padded column. The selection flag changes only styling: a brighter, bold name and an
 * accent-coloured count. The composable takes no click handler.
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
import com.example.kayaliott.models.SeriesCategory

@Composable
fun CategoryItemContent(
    category: SeriesCategory,
    isSelectedCategory: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The name wraps to at most two lines and then ends in an ellipsis. Unselected entries dim
        // it to 70% opacity white at normal weight.
        Text(
            text = category.category_name,
            color = if (isSelectedCategory) Color.White else Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
            fontWeight = if (isSelectedCategory) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // A series_count of 12 renders as "12 series". When the entry is selected, this line
        // switches from 50% white to a fixed accent colour.
        Text(
            text = "${category.series_count} series",
            modifier = Modifier.padding(top = 2.dp),
            color = if (isSelectedCategory) Color(0xFFD4AF37) else Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp
        )
    }
}
