/*
 * Draws a two-pane overlay where the user picks a category on the left and then a channel on the
 * right. QuickNavigatorPanel owns both list scroll states and a coroutine scope, and runs effects
 * for paging and auto-scrolling. It passes these states to QuickNavigatorPanelContent, which lays
 * out a 150dp category pane, a 1dp divider and a 250dp channel pane. The caller owns every list
 * and flag. This code reads them and reports taps, lock toggles and load-more requests through the
 * callbacks.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateful entry point. The scroll states are remembered here so that the effects below and the
 * click handlers in QuickNavigatorPanelContent act on the same two lists. A null contentLabel
 * falls back to "Channels" when the content is built.
 */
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
    // Shared with QuickNavigatorPanelContent. A category tap resets this state to the top, and the
    // effects here page it and scroll it.
    val channelListState = rememberLazyListState()
    // Passed down because scrollToItem is a suspend function and cannot be called directly from an
    // onClick lambda.
    val coroutineScope = rememberCoroutineScope()

    // Infinite scroll for channels: request more once the list can no longer scroll forward
    LaunchedEffect(channelListState.canScrollForward, channelListState.isScrollInProgress) {
        // The effect reruns only when one of its two keys changes, and it reads hasMoreChannels
        // and isLoadingChannels at that moment. For example, after a fling reaches the last row,
        // isScrollInProgress turns false while canScrollForward is already false, so
        // onLoadMoreChannels is called once. If isLoadingChannels is true at that moment, no
        // request is made.
        if (!channelListState.canScrollForward && !channelListState.isScrollInProgress && hasMoreChannels && !isLoadingChannels) {
            onLoadMoreChannels()
        }
    }

    // Auto-scroll to current channel when list changes
    LaunchedEffect(channels, currentChannelId) {
        // indexOfFirst returns -1 when the current channel is not in the loaded list, so nothing
        // scrolls. Because channels is a key, any new list instance, including one grown by a
        // loaded page, reruns this and animates back to the current row.
        val index = channels.indexOfFirst { it.stream_id == currentChannelId }
        if (index >= 0) {
            channelListState.animateScrollToItem(index)
        }
    }

    // Auto-scroll to current category when the selected category changes
    LaunchedEffect(currentCategoryId) {
        // This effect is keyed only on currentCategoryId, so a new categories list with the same
        // selection does not scroll. When no category_id equals the current id, the index is -1
        // and the list stays where it is.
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
        // The Surface above fixes the panel at 400dp wide and 70% of the available height, with
        // only the end corners rounded. The loading and paging flags are passed explicitly here,
        // because the content's defaults would otherwise hide the spinner and the footer row.
        QuickNavigatorPanelContent(
            categories = categories,
            categoryListState = categoryListState,
            channelListState = channelListState,
            coroutineScope = coroutineScope,
            currentCategoryId = currentCategoryId,
            channels = channels,
            currentChannelId = currentChannelId,
            isLocked = isLocked,
            onLockToggle = onLockToggle,
            onCategorySelected = onCategorySelected,
            onChannelSelected = onChannelSelected,
            contentLabel = contentLabel ?: "Channels",
            isLoadingChannels = isLoadingChannels,
            hasMoreChannels = hasMoreChannels
        )
    }
}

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
            if (isSelected) {
                Text(
                    text = "▶",
                    color = Color(0xFFD4AF37),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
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

/**
 * Content for the Quick Navigator Panel
 * Left: Categories (150dp), Right: Channels (250dp)
 */
@Composable
fun QuickNavigatorPanelContent(
    categories: List<Category>,
    categoryListState: LazyListState,
    channelListState: LazyListState,
    coroutineScope: CoroutineScope,
    currentCategoryId: String?,
    channels: List<StreamItem>,
    currentChannelId: Int,
    isLocked: Boolean,
    onLockToggle: () -> Unit,
    onCategorySelected: (String) -> Unit,
    onChannelSelected: (Int, String) -> Unit,
    contentLabel: String = "Channels",
    isLoadingChannels: Boolean = false,
    hasMoreChannels: Boolean = false
) {
    // This composable holds no state of its own. The scroll states and the scope come from the
    // caller, so scroll positions survive recomposition of this content. Both panes fill the full
    // height, and each list scrolls independently.
    Row(modifier = Modifier.fillMaxSize()) {
        // LEFT SIDE: Categories
        Column(
            modifier = Modifier
                .width(150.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.3f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header with lock toggle button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onLockToggle() }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole header row is the tap target for onLockToggle, not just the icon. The
                // icon and its tint depend only on isLocked, and nothing else in this panel
                // changes with it.
                Text(
                    "Categories",
                    color = Color(0xFFD4AF37),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // Lock state icon
                Text(
                    if (isLocked) "🔒" else "🔓",
                    fontSize = 16.sp,
                    color = if (isLocked) Color(0xFF4CAF50) else Color.White.copy(alpha = 0.3f)
                )
            }
            
            // This divider is horizontal because it sits in a Column, whereas the one between the
            // panes is given an explicit 1dp width and full height.
            Divider(color = Color.White.copy(alpha = 0.2f))
            
            // Bound to categoryListState so the auto-scroll effect in QuickNavigatorPanel can
            // bring the selected category into view.
            LazyColumn(modifier = Modifier.fillMaxSize(), state = categoryListState) {
                items(categories) { category ->
                    CategoryItem(
                        category = category,
                        isSelected = currentCategoryId == category.category_id,
                        onCategoryClick = {
                            coroutineScope.launch {
                                // The callback runs first, then the channel list jumps to row 0
                                // without animation, so the new category's channels start at the
                                // top.
                                onCategorySelected(category.category_id)
                                channelListState.scrollToItem(0)
                            }
                        }
                    )
                }
            }
        }
        
        // This is the 1dp vertical rule between the panes, so the row needs 150 + 1 + 250 dp.
        Divider(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp),
            color = Color.White.copy(alpha = 0.2f)
        )
        
        // RIGHT SIDE: Channels for current category
        Column(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Channels header
            Text(
                contentLabel,
                modifier = Modifier.padding(12.dp),
                color = Color(0xFFD4AF37),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            
            Divider(color = Color.White.copy(alpha = 0.2f))
            
            // The spinner shows while the first page loads; while a later page loads the list
            // stays and its last row says "Loading more...".
            if (isLoadingChannels && channels.isEmpty()) {
                // Show loading spinner
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown only while the first page loads. Once any channels exist, loading is
                    // signalled by the footer row instead.
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color(0xFFD4AF37)
                    )
                }
            } else if (channels.isEmpty()) {
                // Reached when loading has finished and the list is still empty.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The empty message uses the same dimmed white as the dividers and item
                    // counts, not the accent color.
                    Text("No content available", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                }
            } else {
                // The channel list is composed only in this branch, so channelListState has no
                // items while the spinner or the empty message is shown.
                LazyColumn(modifier = Modifier.fillMaxSize(), state = channelListState) {
                    // A row is marked playing when its stream_id and currentChannelId are equal
                    // when compared as strings. A currentChannelId of 0 means nothing is marked,
                    // so a stream_id of 0 is never highlighted. For example, with currentChannelId
                    // 42, only the row whose stream_id is 42 shows ▶.
                    items(channels) { channel ->
                        ChannelItem(
                            channel = channel,
                            isPlaying = currentChannelId != 0 && channel.stream_id.toString() == currentChannelId.toString(),
                            onChannelClick = {
                                onChannelSelected(channel.stream_id, channel.name)
                            }
                        )
                    }
                    
                    // Show "More channels" indicator if available
                    if (hasMoreChannels) {
                        // The footer is an extra item after the channels, so the item count is
                        // channels.size + 1. Channel indices still match item indices because the
                        // footer comes last. Its text follows isLoadingChannels, and it disappears
                        // once hasMoreChannels is false.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The cyan accent here matches the selection color used by
                                // CategoryItem and ChannelItem.
                                Text(
                                    text = if (isLoadingChannels) "Loading more..." else "↓ Scroll for more channels",
                                    color = Color(0xFF00D9FF).copy(alpha = 0.7f),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Category item for quick navigator
 */
@Composable
fun CategoryItem(
    category: Category,
    isSelected: Boolean,
    onCategoryClick: () -> Unit
) {
    // Each category is one line with no overflow setting, so a long name is simply cut at the pane
    // edge. Selection changes the background, the text color, the size (13sp against 12sp) and the
    // weight.
    Text(
        text = category.category_name,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFF00D9FF).copy(alpha = 0.3f) else Color.Transparent)
            .clickable(onClick = onCategoryClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (isSelected) Color(0xFF00D9FF) else Color.White,
        fontSize = if (isSelected) 13.sp else 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1
    )
    // In Material 3, a thickness of 0.dp equals Dp.Hairline, which Divider draws as a single
    // physical pixel.
    Divider(thickness = 0.dp, color = Color.White.copy(alpha = 0.1f))
}

/**
 * Channel item for quick navigator
 */
@Composable
fun ChannelItem(
    channel: StreamItem,
    isPlaying: Boolean,
    onChannelClick: () -> Unit
) {
    // The background is applied before clickable and padding, so the highlight covers the whole
    // row, including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPlaying) Color.Green.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onChannelClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 18dp width keeps the names aligned, whether the marker is ▶ for the playing
        // channel or • for the others.
        Text(
            text = if (isPlaying) "▶" else "•",
            color = Color(0xFF00D9FF),
            fontSize = 10.sp,
            modifier = Modifier.width(18.dp),
            fontWeight = FontWeight.Bold
        )
        
        // Names may wrap to two lines, and the playing state changes only the marker and the row
        // background, not this text.
        Text(
            text = channel.name,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 11.sp,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Normal
        )
    }
    // This hairline uses a fainter alpha (0.05) than the category dividers (0.1).
    Divider(thickness = 0.dp, color = Color.White.copy(alpha = 0.05f))
}
