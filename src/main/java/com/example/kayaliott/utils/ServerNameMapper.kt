package com.example.kayaliott.utils

/**
 * Maps real server names to masked names for UI display
 * Masks server identity while preserving traffic routing to actual servers
 */
object ServerNameMapper {

    // Reset by clearCache; not used when assigning numbers
    private var nextServerNumber = 1

    // Map to remember server numbering based on priority and real server name
    // This ensures the same real server gets the same number across port variations
    private val serverNumberCache = mutableMapOf<String, Int>()

    /**
     * Get masked server name for display in UI
     * @param realServerName The real server name from config
     * @param port The port number (8080, 7080, etc.)
     * @param priority Server priority (used for consistent numbering)
     * @return Masked name for display (e.g., "Server 1 - Port A")
     */
    fun getMaskedName(realServerName: String, port: Int, priority: Int): String {
        // Get or assign a stable number for this server
        val serverNumber = getServerNumber(realServerName, priority)
        val portLabel = getPortLetter(port) // Convert port to letter (A, B or X)

        return "Server $serverNumber - Port $portLabel"
    }

    /**
     * Get just the server number without port info
     */
    fun getCompactMaskedName(realServerName: String, priority: Int): String {
        val serverNumber = getServerNumber(realServerName, priority)
        return "Server $serverNumber"
    }

    /**
     * Assign and retrieve a stable number for a server
     * Ensures same real server always gets same number
     */
    fun getServerNumber(realServerName: String, priority: Int): Int {
        // Use a combination of priority and name to ensure consistency
        val cacheKey = "${priority}_${realServerName}"

        // Keyed by priority and name, so the same name with a different priority gets its own
        // number.
        return serverNumberCache.getOrPut(cacheKey) {
            // Find the next available number
            val usedNumbers = serverNumberCache.values.toSet()
            // Numbering starts at the priority and moves up past taken values; priorities 1,1,2
            // for names a,b,c give 1, 2, 3.
            var candidate = priority
            // The map is unsynchronized, so concurrent callers could assign the same number to two
            // keys.
            while (candidate in usedNumbers) {
                candidate++
            }
            candidate
        }
    }

    /**
     * Convert port number to a letter for display
     * 8080 → A, 7080 → B, others → X
     */
    fun getPortLetter(port: Int): String {
        // Any port other than 8080 or 7080 shares the label X, so distinct ports can display
        // alike.
        return when (port) {
            8080 -> "A"
            7080 -> "B"
            else -> "X"
        }
    }

    /**
     * Get the port display name
     */
    fun getPortName(port: Int): String {
        return "Port ${getPortLetter(port)}"
    }

    /**
     * Clear cache
     */
    fun clearCache() {
        // After clearing, numbers are reassigned in call order, so a server may get a different
        // number than before.
        serverNumberCache.clear()
        nextServerNumber = 1
    }

    /**
     * Get current cache state
     */
    fun getCachedMappings(): Map<String, Int> = serverNumberCache.toMap()
}
