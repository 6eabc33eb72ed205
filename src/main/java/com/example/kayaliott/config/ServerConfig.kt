package com.example.kayaliott.config

/**
 * Central configuration for servers and routes.
 */
object ServerConfig {

    /**
     * Setting: the JVM system property kayali.server.host, where set, replaces the host of every
     * route (and of everything built from the routes), for example 127.0.0.1 for the stand-in.
     */
    val hostOverride: String? = System.getProperty("kayali.server.host")

    // Server routes
    val routes = listOf(
        ServerRoute(
            routeId = "route_1_local",
            ip = hostOverride ?: "10.9.8.100",
            priority = 1,
            description = "Local Network Route (Internal)"
        ),
        ServerRoute(
            routeId = "route_2_public",
            ip = hostOverride ?: "203.0.113.10",
            priority = 2,
            description = "Public Internet Route (External)"
        )
    )

    // API Server Ports - Different ports for different services
    const val API_PORT = 9191              // Main API
    /**
     * Each service listens on its own port, so a route's base URL has to be built per port.
     */
    const val SPEEDTEST_PORT = 8018        // Speed test service
    const val SERIES_REGISTRY_PORT = 8029  // Series registry
    const val GEO_SERIES_PORT = 8031       // Geography series
    const val STREAMING_PORT = 8080        // Streaming service

    const val HEALTH_CHECK_PATH = "/player_api.php"
    const val NETWORK_STATS_PATH = "/api/network_stats.php"

    // Ping test settings
    const val PING_TEST_TIMEOUT = 1000L
    /**
     * With a 1000 ms timeout per attempt, three attempts can take up to about 3 seconds in total.
     */
    const val PING_TEST_ATTEMPTS = 3

    // Speed test settings
    const val SPEED_TEST_FILE_PATH = "/speedtest/2mb.bin"
    /**
     * 2 * 1024 * 1024 = 2,097,152, matching the 2mb file at SPEED_TEST_FILE_PATH.
     */
    const val SPEED_TEST_FILE_SIZE = 2097152L  // 2MB = 2,097,152 bytes
    const val SPEED_TEST_TIMEOUT = 15000L      // 15 seconds timeout
}
