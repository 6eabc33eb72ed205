package com.example.kayaliott.network

/**
 * What ChannelReportManager.checkConnectivity() finds before a report is sent.
 */
enum class ConnectivityStatus {
    ONLINE,
    NO_INTERNET,
    BACKEND_DOWN
}
