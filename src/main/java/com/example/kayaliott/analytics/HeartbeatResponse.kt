package com.example.kayaliott.analytics

// Heartbeat response data classes
data class HeartbeatResponse(
    val success: Boolean,
    val server_time: Long?,
    val commands: HeartbeatCommands?
)
