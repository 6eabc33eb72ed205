/*
 * Describes one category; count is a nullable string and parent_id a nullable integer.
 */
package com.example.kayaliott.models

data class Category(
    val category_id: String,
    val category_name: String,
    val count: String?,
    val parent_id: Int?
)
