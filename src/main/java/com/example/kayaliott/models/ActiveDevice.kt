package com.example.kayaliott.models

// Data Classes for Device Management
data class ActiveDevice(
    val device_id: String,
    val device_name: String?,
    val manufacturer: String?,
    val model: String?,
    val os: String?,
    val last_seen: String?
)
