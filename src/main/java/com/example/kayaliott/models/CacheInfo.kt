/*
 * Holds cache metadata; every field is nullable and may be absent.
 */
package com.example.kayaliott.models

data class CacheInfo(
    val cached_at: Double?,
    val expires: Double?,
    val username: String?,
    val endpoint: String?
)
