/*
 * Reports reachability, a status string and a response time in milliseconds read from
 * response_time_ms.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProviderHealth(
    val reachable: Boolean,
    @SerializedName("response_time_ms") val responseTimeMs: Double,
    val status: String
)
