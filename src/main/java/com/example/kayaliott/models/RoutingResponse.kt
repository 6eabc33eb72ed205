/*
 * Server routes for content, plus cache_ttl and a numeric timestamp.
 */
package com.example.kayaliott.models

data class RoutingResponse(
    val success: Boolean,
    val routes: List<ServerRoute>,
    val cache_ttl: Int,
    val timestamp: Long
)
