package com.example.kayaliott.config

/**
 * Routes are compared by priority, where a lower number comes first in the list.
 */
data class ServerRoute(
    val routeId: String,
    val ip: String,
    val priority: Int = 1,
    val description: String = ""
) {
    /**
     * Generates the base URL for this route and port
     */
    fun getBaseUrl(port: Int): String = "http://$ip:$port"
}
