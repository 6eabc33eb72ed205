package com.example.kayaliott.models

/**
 * Represents a server after testing, with the port that worked, if any
 */
data class TestedServer(
    val serverName: String,
    val baseUrl: String,
    val workingPort: Int?,
    val priority: Int,
    val isReachable: Boolean
) {
    val streamingUrl: String?
        get() = workingPort?.let { "$baseUrl:$it" }
}
