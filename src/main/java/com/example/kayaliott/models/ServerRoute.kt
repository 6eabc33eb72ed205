package com.example.kayaliott.models

// ==================== Server Route ====================

data class ServerRoute(
    val server_id: String,
    val name: String,
    val url: String,
    val priority: Int
)
