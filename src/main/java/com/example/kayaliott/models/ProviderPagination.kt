/*
 * Holds the default and maximum page sizes, read from the default_limit and max_limit keys.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProviderPagination(
    @SerializedName("default_limit") val defaultLimit: Int,
    @SerializedName("max_limit") val maxLimit: Int
)
