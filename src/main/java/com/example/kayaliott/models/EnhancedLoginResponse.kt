/*
 * Login result with tokens, expiry, token type and user; every field except success is nullable.
 */
package com.example.kayaliott.models

data class EnhancedLoginResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    val user: EnhancedUserInfo?,
    val error: String?
)
