/*
 * Holds paging counters and next/previous flags, all non-null and named as their keys.
 */
package com.example.kayaliott.models

data class Pagination(
    val page: Int,
    val limit: Int,
    val total_items: Int,
    val total_pages: Int,
    val has_next: Boolean,
    val has_prev: Boolean
)
