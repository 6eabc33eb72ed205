/*
 * Pairs a RoutingResponse with its cache time; isValid compares the age in whole seconds with
 * cache_ttl.
 */
package com.example.kayaliott.models

data class CachedRouting(
    val response: RoutingResponse,
    val cachedAt: Long // Unix timestamp in ms
) {
    fun isValid(): Boolean {
        val ageSeconds = (System.currentTimeMillis() - cachedAt) / 1000
        return ageSeconds < response.cache_ttl
    }
}
