/*
 * Holds page position, page size, totals and next/previous availability for a paged listing.
 */
package com.example.kayaliott.models

data class GeoPaginationInfo(
    val page: Int,
    val limit: Int,
    val total_items: Int,
    val total_pages: Int,
    val has_next: Boolean,
    val has_prev: Boolean
)
