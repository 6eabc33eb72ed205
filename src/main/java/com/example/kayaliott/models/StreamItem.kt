/*
 * Holds one stream entry; the OMDB-related fields default to null, so entries without lookup data
 * still construct.
 */
package com.example.kayaliott.models

/**
 * Only stream_id, name and stream_type are required; every other field accepts null.
 */
data class StreamItem(
    val stream_id: Int,
    val name: String,
    val stream_type: String,
    val stream_icon: String?,
    val category_id: String?,
    val rating: String?,
    val epg_channel_id: String?,
    val tv_archive: Int?,
    val is_adult: String?,
    val num: Int?,
    // OMDB integration fields
    val omdb_found: Boolean? = null,
    val validation_status: String? = null,
    val validation_action: String? = null,
    val omdb_rating: Float? = null,
    val poster_url: String? = null
)
