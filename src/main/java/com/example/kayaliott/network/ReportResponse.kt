package com.example.kayaliott.network

/**
 * The backend's answer to a channel report; every field but success may be null.
 */
internal data class ReportResponse(
    val success: Boolean,
    val report_id: Int?,
    val message: String?,
    val error: String?,
    val wait_seconds: Int?,
    val rate_limit: RateLimitInfo?
)
