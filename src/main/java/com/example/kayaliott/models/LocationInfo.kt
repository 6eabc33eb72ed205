package com.example.kayaliott.models

// Modelos de Latencia Multi-Ubicación
data class LocationInfo(
    val city: String?,
    val country: String?
)
