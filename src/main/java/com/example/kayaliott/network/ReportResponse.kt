package com.example.kayaliott.network

/**
 * Private at top level, so only this file can use it; every field but success may be null.
 */
private data class ReportResponse(
    val success: Boolean,
    val report_id: Int?,
    val message: String?,
    val error: String?,
    val wait_seconds: Int?,
    val rate_limit: RateLimitInfo?
)
