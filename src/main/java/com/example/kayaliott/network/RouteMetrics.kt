package com.example.kayaliott.network

/**
 * Data class representing measured metrics for a network route.
 *
 * @property routeId Route identifier
 * @property pingMs Ping time in milliseconds
 * @property jitterMs Jitter (variation in ping) in milliseconds
 * @property packetLoss Packet loss
 * @property isReachable Whether the route is currently reachable
 */
data class RouteMetrics(
    val routeId: String,
    val pingMs: Long,
    val jitterMs: Long,
    val packetLoss: Float,
    val isReachable: Boolean
)
