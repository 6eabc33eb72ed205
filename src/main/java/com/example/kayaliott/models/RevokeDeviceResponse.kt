/*
 * Device revocation result with optional message and error text.
 */
package com.example.kayaliott.models

data class RevokeDeviceResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)
