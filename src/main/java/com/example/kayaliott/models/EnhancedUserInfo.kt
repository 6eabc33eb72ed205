/*
 * Holds one user's account and subscription details; only username is non-null, so every other
 * field may be missing.
 */
package com.example.kayaliott.models

data class EnhancedUserInfo(
    val username: String,
    val `package`: String?,
    val expiry_date: String?,
    val max_connections: Int?,
    val current_login_timestamp: String?,
    val last_successful_login: String?,
    val failed_login_attempts: Int?,
    val subscription_expiry_date: String?,
    val subscription_days_remaining: Int?,
    val active_devices: List<ActiveDevice>?,
    val total_logins: Int?,
    val account_created_at: String?,
    val account_status: String?
)
