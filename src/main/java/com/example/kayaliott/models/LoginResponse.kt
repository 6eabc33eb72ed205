/*
 * Carries a login result: access and refresh tokens, their lifetime and type, the user, or an
 * error.
 */
package com.example.kayaliott.models

data class LoginResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    val user: User?,
    val error: String?
)
