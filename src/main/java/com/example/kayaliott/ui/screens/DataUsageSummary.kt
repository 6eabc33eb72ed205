/*
 * Draws a summary card for the selected period from the daily usage stats: a row of four figures
 * (data, watch time, session count, experience score), then a per-content-type list when there is
 * one. Both inputs are read through their MutableState values, so the card recomposes whenever the
 * caller replaces the period or the stats.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.DailyUsageStats

// -----------------------------------------------------------------------------
// Data usage summary
// -----------------------------------------------------------------------------

@Composable
internal fun DataUsageSummary(
    selectedPeriod: MutableState<String>,
    dailyStats: MutableState<DailyUsageStats>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The period value gets "'s Summary" appended as is, so "Today" becomes "Today's Summary".
        Text(
            text = "${selectedPeriod.value}'s Summary",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(12.dp))

        // SpaceAround gives each of the four stat columns equal space on both sides across the
        // full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            StatColumn("Data Used", formatBytes(dailyStats.value.totalBytes), "📊")
            StatColumn("Watch Time", formatDuration(dailyStats.value.totalDuration), "⏱️")
            StatColumn("Sessions", (dailyStats.value.sessionCount).toString(), "📺")
            // The score is shown against a fixed 100, so a score of 72 reads "72/100", and the
            // icon is chosen from that same score.
            StatColumn("Experience", "${dailyStats.value.avgExperienceScore}/100", getExperienceIcon(dailyStats.value.avgExperienceScore))
        }

        // With no breakdown entries, the divider, spacers and subheading are skipped as well, so
        // no empty section header is drawn.
        if (dailyStats.value.contentBreakdown.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Divider()
            Spacer(modifier = Modifier.height(12.dp))

            // An alpha of 0.7 dims the subheading relative to the main figures.
            Text(
                text = "By Content Type:",
                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(8.dp))

            // One row per content type, in the iteration order of contentBreakdown, with the label
            // on the left and the figures on the right.
            dailyStats.value.contentBreakdown.forEach { (type, breakdown) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(getContentTypeLabel(type), fontSize = 12.sp)
                    // The formatted bytes are followed by the entry's count in parentheses, so a
                    // count of 3 ends in "(3)".
                    Text(
                        text = "${formatBytes(breakdown.bytes)} (${breakdown.count})",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
