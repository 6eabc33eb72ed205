/*
 * Carries one provider's series categories, with a success flag, a total and an optional note.
 */
package com.example.kayaliott.models

data class SeriesCategoriesResponse(
    val success: Boolean,
    val provider: String,
    val provider_code: String,
    val total: Int,
    val categories: List<SeriesCategory>,
    val note: String? = null
)
