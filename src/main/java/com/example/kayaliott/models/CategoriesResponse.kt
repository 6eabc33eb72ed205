package com.example.kayaliott.models

// Response Models for Categories API
data class CategoriesResponse(
    val success: Boolean,
    val categories: List<Category>,
    val total: Int
)
