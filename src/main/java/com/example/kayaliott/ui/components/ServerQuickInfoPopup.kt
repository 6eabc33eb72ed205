/*
 * Draws a semi-transparent dark card with a server name, its ping and two actions, all supplied by
 * the caller. It holds no state of its own and never hides itself; visibility comes only from
 * isVisible. Close and Switch Server therefore change nothing on screen unless the caller's
 * callbacks change that flag.
 */
package com.example.kayaliott.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The small popup over the live player: the current server's masked name and its ping, with a
 * button that opens the server selection.
 */
@Composable
fun ServerQuickInfoPopup(
    isVisible: Boolean,
    serverName: String,
    pingMs: Int?,
    onSwitchClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While hidden nothing is emitted, so the popup takes up no space.
    if (!isVisible) return
    Surface(
        modifier = modifier.widthIn(min = 200.dp, max = 280.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF1A1A1A).copy(alpha = 0.95f)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(serverName, color = Color.White, fontWeight = FontWeight.Bold)
            // A null ping reads as not yet measured and shows gray. Any number, even 0, shows
            // green as Ping: N ms.
            Text(
                text = pingMs?.let { "Ping: $it ms" } ?: "Ping: measuring...",
                color = if (pingMs == null) Color.Gray else Color(0xFF4CAF50),
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                onClick = onSwitchClick,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37)),
                modifier = Modifier.padding(top = 8.dp)
            ) { Text("Switch Server", color = Color.Black) }
            TextButton(onClick = onDismiss) { Text("Close", color = Color.White) }
        }
    }
}
