package com.example.kayaliott.models

// Modelos de Latencia Multi-Ubicación
enum class LatencyCategory {
    /**
     * Constants are ordered fastest to slowest, then FAILED and UNKNOWN; ordinal and compareTo
     * follow this order.
     */
    FASTEST,
    GOOD,
    SLOW,
    VERY_SLOW,
    FAILED,
    UNKNOWN
}
