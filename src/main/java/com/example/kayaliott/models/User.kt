/*
 * Holds a user's name, package, expiry date and connection limit.
 */
package com.example.kayaliott.models

data class User(
    val username: String,
    val `package`: String?,
    val expiry_date: String?,
    val max_connections: Int?
)
