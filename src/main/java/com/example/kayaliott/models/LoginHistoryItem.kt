package com.example.kayaliott.models

// Data classes for Login History
data class LoginHistoryItem(
    val login_id: Int?,
    val attempted_at: String,
    val status: String,
    val ip_address: String?,
    val device_info: DeviceInfoShort?,
    val location: LocationInfo?,
    val failure_reason: String?
)
