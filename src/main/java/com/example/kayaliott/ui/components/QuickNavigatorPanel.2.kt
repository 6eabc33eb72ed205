package com.example.kayaliott.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem

@Composable
fun QuickNavigatorPanel(
    categories: List<Category>,
    channels: List<StreamItem>,
    currentCategoryId: String?,
    currentChannelId: Int,
    isLoadingChannels: Boolean,
    onCategorySelected: (String) -> Unit,
    onChannelSelected: (Int, String) -> Unit,
    onLoadMoreChannels: () -> Unit,
    hasMoreChannels: Boolean,
    isLocked: Boolean,
    onLockToggle: () -> Unit,
    contentLabel: String? = "Channels",
    modifier: Modifier = Modifier
) {
    // Separate scroll states for each pane
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    // Passed down so click handlers in the content can launch scroll animations outside
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Infinite scroll for channels: request more once the list can no longer scroll forward
    LaunchedEffect(channelListState.canScrollForward, channelListState.isScrollInProgress) {
        // Runs only when canScrollForward or isScrollInProgress changes, so a load fires after a
        // fling settles at the end, not on every frame mid-scroll. The hasMoreChannels and
        // isLoadingChannels checks stop repeat requests while a page is in flight or after the
        // last page.
        if (!channelListState.canScrollForward && !channelListState.isScrollInProgress && hasMoreChannels && !isLoadingChannels) {
            onLoadMoreChannels()
        }
    }

    // Auto-scroll to current channel when list changes
    LaunchedEffect(channels, currentChannelId) {
        // Uses no id fallback: if the playing channel is not in the loaded page, index is -1 and
        // the list stays where it is.
        val index = channels.indexOfFirst { it.stream_id == currentChannelId }
        if (index >= 0) {
            channelListState.animateScrollToItem(index)
        }
    }

    // Auto-scroll to current category when the selected category changes
    LaunchedEffect(currentCategoryId) {
        // Keyed only on currentCategoryId, so a later change to the categories list alone does not
        // re-scroll. A null id matches only a category whose category_id is null.
        val index = categories.indexOfFirst { it.category_id == currentCategoryId }
        if (index >= 0) {
            categoryListState.animateScrollToItem(index)
        }
    }

    // Main Container
    Surface(
        modifier = modifier
            .width(400.dp)
            .fillMaxHeight(0.7f),
        shape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp),
        color = Color(0xFF1A1A1A).copy(alpha = 0.95f), // Dark Background
        tonalElevation = 8.dp
    ) {
        // Arguments are positional, so their order must match the QuickNavigatorPanelContent
        // parameter list exactly; swapping two with the same type would still compile.
        QuickNavigatorPanelContent(
            onLockToggle,
            categoryListState,
            categories,
            currentCategoryId,
            onCategorySelected,
            coroutineScope,
            channelListState,
            isLocked,
            contentLabel,
            isLoadingChannels,
            channels,
            currentChannelId,
            onChannelSelected,
            hasMoreChannels
        )
    }
}

/**
 * A category row; selection is shown by a gold tint, an arrow marker and bold text.
 */
@Composable
private fun CategoryListItem(
    category: Category,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = if (isSelected) Color(0xFFD4AF37).copy(alpha = 0.2f) else Color.Transparent
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The arrow is added only when selected, so the text shifts right by its width plus 4
            // dp for the selected row.
            if (isSelected) {
                Text(
                    text = "▶",
                    color = Color(0xFFD4AF37),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
            // Weight lets the name column take the remaining width so long names ellipsize after
            // two lines instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = category.category_name,
                    color = if (isSelected) Color.White else Color.White.copy(alpha = 0.8f),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // Hides the count line for null, empty, or the literal "0"; any other string,
                // including non-numeric text, is shown as is, e.g. "12" gives "12 items".
                if (!category.count.isNullOrEmpty() && category.count != "0") {
                    Text(
                        text = "${category.count} items",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 10.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}

/**
 * A channel row; the playing channel gets a green tint, arrow and bold name.
 */
@Composable
private fun ChannelListItem(
    channel: StreamItem,
    isCurrentlyPlaying: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = if (isCurrentlyPlaying) Color(0xFF4CAF50).copy(alpha = 0.2f) else Color.Transparent
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // "Now Playing" Indicator
            if (isCurrentlyPlaying) {
                Text(
                    text = "▶",
                    color = Color(0xFF4CAF50),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 6.dp)
                )
            }

            // Weight 1f keeps the name inside the row beside the indicator, ellipsizing after two
            // lines.
            Text(
                text = channel.name,
                color = if (isCurrentlyPlaying) Color.White else Color.White.copy(alpha = 0.8f),
                fontWeight = if (isCurrentlyPlaying) FontWeight.Bold else FontWeight.Normal,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f)
            )

        }
    }
}
