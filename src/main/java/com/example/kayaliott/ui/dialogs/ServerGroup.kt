/*
 * Groups a server's name, masked name and priority with its tested port options.
 */
package com.example.kayaliott.ui.dialogs

import com.example.kayaliott.models.TestedServerOption

data class ServerGroup(
    val serverName: String,
    val maskedName: String,
    val priority: Int,
    val ports: List<TestedServerOption>
)
