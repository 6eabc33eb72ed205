/*
 * The rate-limit part of a report response: reports still allowed and when the limit resets.
 */
package com.example.kayaliott.network

internal data class RateLimitInfo(
    val remaining_reports: Int,
    val reset_time: Long
)
