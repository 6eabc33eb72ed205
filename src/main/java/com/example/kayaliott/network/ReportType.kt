/*
 * Lists the channel problems a user can report, pairing each label and emoji with a lowercase
 * value that matches the backend.
 */
package com.example.kayaliott.network

/**
 * Report types matching backend
 */
enum class ReportType(
    private val displayName: String,
    private val apiValue: String,
    private val emoji: String
) {
    CHANNEL_BUFFERING("Channel Buffering", "channel_buffering", "📶"),
    SMALL_SCREEN("Small Screen / Poor Quality", "small_screen", "📺"),
    BROKEN("Broken / Not Playing", "broken", "❌"),
    WRONG_CHANNEL("Wrong Channel", "wrong_channel", "🔄"),
    INVALID("Invalid Stream", "invalid", "⚠️"),
    ILLEGAL_CONTENT("Illegal Content", "illegal_content", "🚫");

    fun getDisplayName(): String = displayName
    /**
     * This string is fixed per constant, so renaming a constant leaves it unchanged, but editing
     * the string changes what the backend sees.
     */
    fun getApiValue(): String = apiValue
    fun getEmoji(): String = emoji
}
