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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for the Quick Navigator Panel
 * Left: Categories (150dp), Right: Channels (250dp)
 */
@Composable
fun QuickNavigatorPanel(
    categories: List<Category>,
    categoryListState: LazyListState,
    channelListState: LazyListState,
    coroutineScope: CoroutineScope,
    currentCategoryId: String,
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
    // The panel has fixed widths of 150dp for categories, a 1dp divider and 250dp for channels, so
    // it takes 401dp whatever the screen width is.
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
                // The whole header row is clickable, so tapping the title also toggles the lock,
                // not just the icon.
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
            
            Divider(color = Color.White.copy(alpha = 0.2f))
            
            // Scroll state is passed in rather than remembered here, so the caller can keep or
            // restore the category position across recompositions.
            LazyColumn(modifier = Modifier.fillMaxSize(), state = categoryListState) {
                items(categories) { category ->
                    CategoryItem(
                        category = category,
                        isSelected = currentCategoryId == category.id,
                        onCategoryClick = {
                            coroutineScope.launch {
                                // The selection callback runs first, and then the channel list is
                                // scrolled back to the top. This way a newly chosen category does
                                // not open at the old category's scroll offset. Both calls sit in
                                // a coroutine because scrollToItem is a suspend function.
                                onCategorySelected(category.id)
                                // channelListState is owned by the caller and survives the spinner
                                // and empty states, so this reset applies to whichever list is
                                // shown next.
                                channelListState.scrollToItem(0)
                            }
                        }
                    )
                }
            }
        }
        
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
            
            // The spinner takes priority over both the empty message and the list, so existing
            // channels are hidden while a load is in progress.
            if (isLoadingChannels) {
                // Show loading spinner
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color(0xFFD4AF37)
                    )
                }
            } else if (channels.isEmpty()) {
                // An empty list shows this placeholder only once loading has finished. An empty
                // result during a load shows the spinner instead.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("No content available", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = channelListState) {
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
                        // This is appended after the last channel, so it only becomes visible once
                        // the user scrolls to the end of the list.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                contentAlignment = Alignment.Center
                            ) {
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
    // Names are cut to one line so every category row keeps the same height within the 150dp
    // column.
    Text(
        text = category.name,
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
    // A thickness of 0.dp is Dp.Hairline, which Material3 draws as a single-pixel line, giving the
    // thinnest separator between rows.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPlaying) Color.Green.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onChannelClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 18dp width keeps channel names aligned whether the marker is ▶ or •.
        Text(
            text = if (isPlaying) "▶" else "•",
            color = Color(0xFF00D9FF),
            fontSize = 10.sp,
            modifier = Modifier.width(18.dp),
            fontWeight = FontWeight.Bold
        )
        
        // Channel names may wrap to two lines, so channel rows can differ in height.
        Text(
            text = channel.name,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 11.sp,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Normal
        )
    }
    Divider(thickness = 0.dp, color = Color.White.copy(alpha = 0.05f))
}
