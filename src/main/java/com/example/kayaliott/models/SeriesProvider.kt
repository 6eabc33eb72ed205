package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

// ==================== Provider Info ====================

data class SeriesProvider(
    val id: String,
    val name: String,
    val code: String,
    @SerializedName("api_base_url") val apiBaseUrl: String,
    val status: String,
    val priority: Int,
    val endpoints: ProviderEndpoints,
    val pagination: ProviderPagination,
    val features: List<String> = emptyList(),
    val notes: String? = null,
    val description: String? = null
)
