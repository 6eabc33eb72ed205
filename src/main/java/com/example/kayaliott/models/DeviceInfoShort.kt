/*
 * Four nullable device details, a subset of DeviceInfo's fields without any identifier or
 * timestamps.
 */
package com.example.kayaliott.models

data class DeviceInfoShort(
    val manufacturer: String?,
    val model: String?,
    val os: String?,
    val app_version: String?
)
