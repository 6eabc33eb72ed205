/*
 * A sealed result of a channel report, so a `when` over it can cover all five cases without an
 * `else`.
 */
package com.example.kayaliott.network

sealed class ReportResult {
    data class Success(val reportId: Int, val message: String) : ReportResult()
    /**
     * Only this case carries a wait time, in seconds.
     */
    data class RateLimited(val waitSeconds: Int, val message: String) : ReportResult()
    data class AuthError(val message: String) : ReportResult()
    data class ServerError(val message: String) : ReportResult()
    data class NetworkError(val message: String) : ReportResult()
}
