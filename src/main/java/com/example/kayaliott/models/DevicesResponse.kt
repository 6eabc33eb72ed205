/*
 * Device listing result; devices, total_devices and error are nullable, while success is required.
 */
package com.example.kayaliott.models

data class DevicesResponse(
    val success: Boolean,
    val devices: List<DeviceInfo>?,
    val total_devices: Int?,
    val error: String?
)
