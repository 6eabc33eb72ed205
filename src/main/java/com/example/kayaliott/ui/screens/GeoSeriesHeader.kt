/*
 * Draws the header of a category's series list: a back button, then a column with a provider
 * badge, the category name and a count of the series currently held in the shared list. The badge
 * and the count take their color from providerColor. The count reads series.value during
 * composition, so it redraws whenever that list state is replaced, for instance when the page
 * loader appends a page.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kayaliott.models.GeoSeries

internal class GeoSeriesHeader(private val onBack: () -> Unit, private val providerColor: Color, private val categoryName: String, private val providerName: String, private val series: MutableState<List<GeoSeries>>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // weight(1f) gives this column all the row width left after the back button, which is
            // what lets the category name ellipsize instead of overflowing the row.
            Column(
                modifier = androidx.compose.ui.Modifier.weight(1f).padding(start = 8.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
                // The badge fill is providerColor at 30% alpha, while its border and text use the
                // color opaque; the border and the surface share the same 4dp rounded shape, so
                // the outline follows the clipped corners.
                Surface(
                    modifier = androidx.compose.ui.Modifier.border(1.dp, providerColor, androidx.compose.foundation.shape.RoundedCornerShape(4.dp)),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = providerColor.copy(alpha = 0.3f)
                ) {
                    Text(
                        text = providerName,
                        modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = providerColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Text(
                    text = categoryName,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Counts only what has been loaded so far, not a server total: after two full
                // pages of 50 from the loader it reads "100 series available".
                Text(
                    text = "${series.value.size} series available",
                    modifier = androidx.compose.ui.Modifier.padding(top = 2.dp),
                    color = providerColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
