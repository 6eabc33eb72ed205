/*
 * Holds the results of one network check; download speed is in Mbps but upload speed is in Kbps.
 */
package com.example.kayaliott.network

data class NetworkStats(
    val selectedRoute: String,
    val pingMs: Long,
    val hopCount: Int,
    val downloadSpeedMbps: Double,
    val uploadSpeedKbps: Double,
    val connectionQuality: String,
    val lastChecked: Long
)
