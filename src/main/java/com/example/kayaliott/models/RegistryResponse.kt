/*
 * Lists registered series providers with server info; @SerializedName maps total_providers, and
 * other keys match property names.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class RegistryResponse(
    val success: Boolean,
    val providers: List<SeriesProvider>,
    @SerializedName("total_providers") val totalProviders: Int,
    val server: ServerInfo,
    val timestamp: String,
    val version: String
)
