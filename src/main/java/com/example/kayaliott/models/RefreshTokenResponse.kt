/*
 * Token refresh result in which every field but success is nullable, named like its snake_case
 * JSON keys.
 */
package com.example.kayaliott.models

data class RefreshTokenResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    val error: String?
)
