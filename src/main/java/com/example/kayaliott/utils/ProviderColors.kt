package com.example.kayaliott.utils

import androidx.compose.ui.graphics.Color

/**
 * ProviderColors - Manages color mapping for different IPTV providers
 * Provides consistent color schemes across the app for provider identification
 */
object ProviderColors {

    // Predefined colors for known providers
    private val KNOWN_COLORS = mapOf(
        "s1" to Color(0xFF2196F3),    // Blue for s1
        "s2" to Color(0xFF9C27B0),    // Purple for s2
        "s3" to Color(0xFF4CAF50)     // Green for s3
    )

    // Additional colors for unknown providers
    private val AUTO_COLORS = listOf(
        Color(0xFFFF9800),   // Orange
        Color(0xFF00BCD4),   // Cyan
        Color(0xFFE91E63),   // Pink
        Color(0xFF009688),   // Teal
        Color(0xFFFF5722),   // Deep Orange
        Color(0xFF3F51B5),   // Indigo
        Color(0xFFCDDC39),   // Lime
        Color(0xFF795548),   // Brown
        Color(0xFF607D8B),   // Blue Grey
        Color(0xFF673AB7)    // Deep Purple
    )

    // Keep track of assigned colors for dynamic providers
    private val assignedColors = mutableMapOf<String, Color>()

    /**
     * Get color for a specific provider code
     * Returns predefined color for known providers, auto-assigns for others
     */
    fun getProviderColor(providerCode: String): Color {
        // Known codes win, then earlier assignments, so a code keeps its colour until
        // clearAssignedColors.
        return KNOWN_COLORS[providerCode]
            ?: assignedColors[providerCode]
            ?: run {
                // Auto-assign a color for unknown providers
                val colorIndex = assignedColors.size % AUTO_COLORS.size
                // Colours repeat after ten unknown codes; the eleventh gets the first colour
                // again.
                val assignedColor = AUTO_COLORS[colorIndex]
                // The map is not synchronized, so calls from several threads could assign
                // inconsistently.
                assignedColors[providerCode] = assignedColor
                assignedColor
            }
    }

    /**
     * Safe version that never throws exceptions
     * Returns Gray as fallback for any errors
     */
    fun getProviderColorSafe(providerCode: String?): Color {
        return try {
            when {
                // Null, empty or whitespace-only codes get gray and never take a slot in the auto
                // colours.
                providerCode.isNullOrBlank() -> Color.Gray
                else -> getProviderColor(providerCode)
            }
        } catch (e: Exception) {
            Color.Gray
        }
    }

    /**
     * Get color with alpha transparency
     * Useful for backgrounds and overlays
     */
    fun getProviderColorLight(providerCode: String?, alpha: Float = 0.2f): Color {
        // Only the alpha changes; the RGB comes from the same lookup, so this can assign a colour
        // too.
        val baseColor = getProviderColorSafe(providerCode)
        return baseColor.copy(alpha = alpha)
    }

    /**
     * Get darker version of provider color
     * Useful for borders and text on light backgrounds
     */
    fun getProviderColorDark(providerCode: String?): Color {
        // Each channel is scaled to 70%, e.g. a red channel of 1.0 becomes 0.7; alpha is kept.
        val baseColor = getProviderColorSafe(providerCode)
        // Create a slightly darker version by multiplying by a factor
        return Color(
            red = (baseColor.red * 0.7f).coerceIn(0f, 1f),
            green = (baseColor.green * 0.7f).coerceIn(0f, 1f),
            blue = (baseColor.blue * 0.7f).coerceIn(0f, 1f),
            alpha = baseColor.alpha
        )
    }

    /**
     * Get display name for provider
     * Returns user-friendly name instead of code
     */
    fun getProviderName(providerCode: String?): String {
        return when {
            providerCode == null -> "Unknown"
            providerCode.isEmpty() -> "Unknown"
            // Only these three codes have display names; other codes are shown in upper case.
            providerCode == "s1" -> "GEO"
            providerCode == "s2" -> "Megaott"
            providerCode == "s3" -> "FileXIPTV"
            else -> providerCode.uppercase()
        }
    }

    /**
     * Clear all assigned colors (useful for testing)
     */
    fun clearAssignedColors() {
        // After clearing, assignment restarts at the first auto colour, so codes may get different
        // colours.
        assignedColors.clear()
    }

    /**
     * Get all currently assigned colors (for debugging)
     */
    fun getAssignedColors(): Map<String, Color> {
        // Returns a copy, so callers cannot change the assignments.
        return assignedColors.toMap()
    }
}
