/*
 * Describes one device by its required device_id; every other field is nullable and may be absent.
 */
package com.example.kayaliott.models

data class DeviceInfo(
    val device_id: String,
    val device_name: String?,
    val manufacturer: String?,
    val model: String?,
    val os: String?,
    val app_version: String?,
    val first_seen: String?,
    val last_seen: String?,
    val total_logins: Int?,
    val is_active: Boolean?
)
