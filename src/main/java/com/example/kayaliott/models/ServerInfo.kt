/*
 * Holds the registry API, the Xtream base URL and the stream format, which Gson fills from
 * snake_case JSON keys.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("registry_api") val registryApi: String,
    @SerializedName("xtream_base_url") val xtreamBaseUrl: String,
    @SerializedName("stream_format") val streamFormat: String
)
