package com.example.kayaliott.util

object SecurityUtils {
    
    private const val IS_PRODUCTION_MODE = true // Set to true for production builds

    
    /**
     * Sanitize a URL to remove or mask server-specific information.
     * Returns a generic label instead of the URL itself.
     */
    fun sanitizeUrl(url: String?): String {
        // Null and empty input fall back to the same generic label as unmatched URLs.
        if (url.isNullOrEmpty()) return "Server"
        
        // Replace the URL with a generic label based on its type
        return when {
            // Checks run in order, so a URL containing both "/live/" and "player_api" is labelled
            // a streaming server.
            url.contains("/movie/") || url.contains("/live/") || url.contains("/series/") -> "Streaming Server"
            url.contains("player_api") || url.contains("/api/") -> "API Server"
            url.contains("speedtest") -> "Network Test Server"
            url.contains("http://") || url.contains("https://") -> "Remote Server"
            else -> "Server"
        }
    }
    
    /**
     * Sanitize error messages to remove sensitive information.
     * Converts technical error messages into user-friendly ones.
     */
    fun sanitizeErrorMessage(error: String?): String {
        if (error.isNullOrEmpty()) return "An unexpected error occurred. Please try again."
        
        // Remove sensitive patterns
        var sanitized = error
        
        // Replace URLs and IP addresses
        sanitized = sanitized.replace(Regex("https?://[^\\s]+"), "[Server]")
        // Runs after URL replacement, so only addresses outside a URL become "[IP]"; any dotted
        // run of four 1–3 digit groups matches, including version-like strings.
        sanitized = sanitized.replace(Regex("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"), "[IP]")
        
        // Remove port numbers
        sanitized = sanitized.replace(Regex(":\\d{2,5}"), "")
        
        // Map technical errors to user-friendly messages
        return when {
            // Order matters: a message mentioning both "timeout" and "network" gets the timeout
            // text because the first matching branch wins.
            sanitized.contains("timeout", ignoreCase = true) || 
            sanitized.contains("timed out", ignoreCase = true) -> "Connection timeout. Please check your internet connection."
            
            sanitized.contains("connection refused", ignoreCase = true) ||
            sanitized.contains("connection failed", ignoreCase = true) ||
            sanitized.contains("unable to connect", ignoreCase = true) -> "Unable to connect to server. Please try again later."
            
            sanitized.contains("network", ignoreCase = true) ||
            sanitized.contains("unreachable", ignoreCase = true) -> "Network error. Please check your internet connection."
            
            // Plain substring checks also match these digits inside longer numbers, for example
            // "1404" counts as a 404.
            sanitized.contains("404", ignoreCase = true) ||
            sanitized.contains("not found", ignoreCase = true) -> "Content not available. It may have been removed."
            
            sanitized.contains("401", ignoreCase = true) ||
            sanitized.contains("403", ignoreCase = true) ||
            sanitized.contains("unauthorized", ignoreCase = true) -> "Authentication failed. Please log in again."
            
            sanitized.contains("500", ignoreCase = true) ||
            sanitized.contains("server error", ignoreCase = true) -> "Server error. Please try again later."
            
            sanitized.contains("codec", ignoreCase = true) ||
            sanitized.contains("decode", ignoreCase = true) -> "Video format not supported on this device."
            
            sanitized.contains("source error", ignoreCase = true) ||
            sanitized.contains("stream error", ignoreCase = true) -> "Unable to load stream. Please try a different channel."
            
            else -> "An error occurred. Please try again."
        }
    }
    
    /**
     * Sanitize player error and return user-friendly message
     */
    fun sanitizePlayerError(errorCode: Int, errorMessage: String?): String {
        // errorMessage is not read; only the numeric code picks the text, and any unlisted code
        // gets the generic playback message.
        return when (errorCode) {
            1 -> "Network error. Please check your internet connection."
            2 -> "Content not available. It may have been removed."
            3 -> "Video format not supported on this device."
            4 -> "Server error. Please try again later."
            else -> "Playback error. Please try a different channel."
        }
    }
    
    /**
     * Check if debug mode features should be allowed.
     * Debug mode features are never allowed.
     */
    fun isDebugModeAllowed(): Boolean {
        // Always false regardless of DebugLogger's stored debug flag.
        return false
    }
    
    /**
     * Check if production mode is active
     */
    fun isProductionMode(): Boolean {
        return IS_PRODUCTION_MODE
    }
    
    /**
     * Mask IP address for display (show last octet only)
     */
    fun maskIpAddress(ip: String?): String {
        if (ip.isNullOrEmpty()) return "•••.•••.•••.•••"
        
        val parts = ip.split(".")
        // Only exactly four dot-separated parts reveal the last one; IPv6 or malformed input is
        // fully masked.
        return if (parts.size == 4) {
            "•••.•••.•••.${parts[3]}"
        } else {
            "•••.•••.•••.•••"
        }
    }
    
    /**
     * Sanitize route description for display
     */
    fun sanitizeRouteDescription(description: String): String {
        // Remove any technical details that might reveal network information
        return when {
            // Case-insensitive and first match wins, so "Internal" never matches "Local" but a
            // description containing both "Local" and "Public" is reported as local.
            description.contains("Local", ignoreCase = true) -> "Local Network Route"
            description.contains("Public", ignoreCase = true) -> "Public Internet Route"
            description.contains("External", ignoreCase = true) -> "External Route"
            description.contains("Internal", ignoreCase = true) -> "Internal Route"
            else -> "Network Route"
        }
    }
}
