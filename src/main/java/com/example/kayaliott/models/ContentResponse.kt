/*
 * Holds one page of StreamItem results with pagination; cache_info and error may be null.
 */
package com.example.kayaliott.models

data class ContentResponse(
    val success: Boolean,
    val data: List<StreamItem>,
    val pagination: Pagination,
    val cache_info: CacheInfo?,
    val error: String?
)
