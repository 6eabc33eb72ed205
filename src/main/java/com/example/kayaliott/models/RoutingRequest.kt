/*
 * Names a user and a content item by type and integer id.
 */
package com.example.kayaliott.models

data class RoutingRequest(
    val username: String,
    val content_type: String,
    val content_id: Int
)
