/*
 * Wraps one page of login attempts with total count, page, limit, and an error message.
 */
package com.example.kayaliott.models

data class LoginHistoryResponse(
    val success: Boolean,
    val login_history: List<LoginHistoryItem>?,
    val total_count: Int?,
    val page: Int?,
    val limit: Int?,
    val error: String?
)
