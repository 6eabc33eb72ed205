/*
 * Groups four nullable command fields, where null means no value was given.
 */
package com.example.kayaliott.analytics

data class HeartbeatCommands(
    val force_server_change: String?,
    val show_message:        String?,
    val adjust_quality:      String?,
    val stop_playback:       Boolean?
)
