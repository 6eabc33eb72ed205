package com.example.kayaliott.network

/**
 * Error types for stream classification and reporting.
 */
object StreamErrorType {
    
    /** The stream URL was null */
    const val STREAM_URL_NULL = "STREAM_URL_NULL"
    
    /** Playback failed */
    const val PLAYBACK_ERROR = "PLAYBACK_ERROR"
    
    /** Connection to the server timed out */
    const val CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT"
    
    /** Health check of the stream failed */
    const val HEALTH_CHECK_FAILED = "HEALTH_CHECK_FAILED"
    
    /** All stream servers failed */
    const val ALL_SERVERS_FAILED = "ALL_SERVERS_FAILED"
    
    /** The routing API failed */
    const val ROUTING_API_FAILED = "ROUTING_API_FAILED"
    
    /** An unknown error occurred */
    const val UNKNOWN_ERROR = "UNKNOWN_ERROR"
}
