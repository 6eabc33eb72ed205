/*
 * Shows account details, the devices on the account with a revoke action, and recent logins.
 * Account details are read once and kept. Devices and history arrive through callback APIs, whose
 * results are posted to the main looper before they touch Compose state. A counter keys the
 * loading effect, so a successful revoke bumps it and both lists are fetched again. Failures from
 * any call land in one shared message line, with the latest overwriting the last.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.DeviceInfo
import com.example.kayaliott.models.LoginHistoryItem
import com.example.kayaliott.util.SecurityUtils

/**
 * The account, its recent logins and its devices, each device with a revoke button.
 */
@Composable
fun AboutScreen(apiService: ApiService, onBack: () -> Unit) {
    // Remembered without a key, so a revoke and its reload do not refresh these details.
    val userInfo = remember { apiService.getEnhancedUserInfo() }
    var history by remember { mutableStateOf<List<LoginHistoryItem>>(emptyList()) }
    var devices by remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableIntStateOf(0) }
    // State writes below go through this handler, so they happen on the main thread whichever
    // thread runs the callbacks.
    val main = remember { Handler(Looper.getMainLooper()) }

    // Runs at first composition and again whenever reloads changes; it only starts the two
    // requests.
    LaunchedEffect(reloads) {
        apiService.getLoginHistory(10) { result ->
            main.post {
                // A null list from the server becomes an empty one; a failure leaves the previous
                // list in place.
                result.onSuccess { history = it.login_history.orEmpty() }
                    .onFailure { message = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
        apiService.getDevices { result ->
            main.post {
                result.onSuccess { devices = it.devices.orEmpty() }
                    .onFailure { message = SecurityUtils.sanitizeErrorMessage(it.message) }
            }
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Header, account and device title share one list item, so they scroll with the rest.
        item {
            InfoTabHeader("About", onBack)
            Text("Account", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            if (userInfo == null) {
                Text("No account details")
            } else {
                Text("User: ${userInfo.username}")
                userInfo.`package`?.let { Text("Package: $it") }
                // Prefers subscription_expiry_date, then expiry_date, then a dash. Example: a date
                // D with 12 days remaining shows Expires: D (12 days left).
                Text("Expires: ${userInfo.subscription_expiry_date ?: userInfo.expiry_date ?: "-"}" +
                    (userInfo.subscription_days_remaining?.let { " ($it days left)" } ?: ""))
                userInfo.max_connections?.let { Text("Max connections: $it") }
                userInfo.account_status?.let { Text("Status: $it") }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Shows 0 until the first devices callback succeeds.
            Text("Devices (${devices.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        }
        items(devices) { device ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label falls back from device name to model to device_id; a null os
                    // leaves an empty segment.
                    Text(
                        "${device.device_name ?: device.model ?: device.device_id} · ${device.os ?: ""} · last seen ${device.last_seen ?: "-"}",
                        modifier = Modifier.weight(1f)
                    )
                    // There is no confirmation step. Success shows the server's message and
                    // increments reloads, which reruns the effect above.
                    TextButton(onClick = {
                        apiService.revokeDevice(device.device_id) { result ->
                            main.post {
                                result.onSuccess { message = it.message; reloads++ }
                                    .onFailure { message = SecurityUtils.sanitizeErrorMessage(it.message) }
                            }
                        }
                    }) { Text("Revoke") }
                }
            }
        }
        item {
            Text("Login history", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        }
        items(history) { entry ->
            Text("${entry.attempted_at} · ${entry.status}" + (entry.failure_reason?.let { " ($it)" } ?: "") +
                (entry.device_info?.model?.let { " · $it" } ?: ""))
        }
    }
}
