/*
 * Draws the body of a server-picking dialog as two columns: controls on the left and a scrollable
 * list of server groups on the right. The two sides are linked only through the MutableState
 * holders the caller passes in. A port tapped in the list writes selectedServer and clears
 * autoMode and hasAutoSelected, and the Select button reads selectedServer and autoMode and hands
 * both to onServerSelected. rememberChoice is a plain Boolean, so the caller owns it and must pass
 * the new value back in before the checkbox changes. Both Cancel and the close icon call
 * onDismiss.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.kayaliott.models.TestedServerOption

/**
 * Has no mutable fields of its own. The selection and the mode live in the caller's MutableState
 * holders, and rememberChoice lives with the caller, so two instances built from the same
 * arguments draw the same thing.
 */
internal class ServerSelectionDialogContent(
    private val onRememberChoiceChanged: (Boolean) -> Unit,
    private val rememberChoice: Boolean,
    private val autoMode: MutableState<Boolean>,
    private val onServerSelected: (TestedServerOption, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedServer: MutableState<TestedServerOption?>,
    private val groupedServers: List<ServerGroup>,
    private val isTesting: Boolean,
    private val hasAutoSelected: MutableState<Boolean>
) {
    /**
     * Because this is an operator invoke, an instance is drawn by calling it like a function
     * inside a composition, for example content() after it has been built with the caller's state.
     */
    @Composable
    operator fun invoke() {
        // Both columns carry a weight, so the width left after padding and the 12.dp gap is split
        // 3:7. With 1012.dp of inner width, the gap leaves 1000.dp, giving the left column 300.dp
        // and the right 700.dp.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ═══════════════════════════════════════════════════════════════
            // LEFT COLUMN (30%) - Controls
            // ═══════════════════════════════════════════════════════════════
            Column(
                modifier = Modifier
                    .weight(0.3f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Server\nSelection",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Divider(color = Color(0xFF3A3A3A))

                // The background follows autoMode.value, so it recomposes whenever the mode flips,
                // whether the tap comes from the note itself or from a port pick in the list.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = if (autoMode.value) Color(0xFF4CAF50).copy(alpha = 0.2f) else Color(0xFF3A3A3A)
                ) {
                    AutoModeNote(autoMode)
                }

                // A tap anywhere on the row sends the negation of the rememberChoice this instance
                // was built with. The Checkbox sends its own new checked value. Both go to the
                // same callback, and nothing changes on screen until the caller rebuilds with the
                // updated value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRememberChoiceChanged(!rememberChoice) }
                        .padding(horizontal = 0.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Checkbox(
                        checked = rememberChoice,
                        onCheckedChange = onRememberChoiceChanged,
                        modifier = Modifier.size(20.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFFD4AF37),
                            uncheckedColor = Color.Gray
                        )
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        "Remember",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White
                    )
                }

                Text(
                    "💡 Ping updates every 3s",
                    color = Color(0xFF64B5F6),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )

                // Takes all spare height in the left column, which pushes the Select and Cancel
                // buttons to its bottom.
                Spacer(modifier = Modifier.weight(1f))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Disabled while nothing is selected, and the let in onClick also skips the
                    // call when selectedServer is null. For example, with autoMode on and server A
                    // selected, a click calls onServerSelected(A, true). After tapping port P in
                    // the list, it calls onServerSelected(P, false).
                    Button(
                        onClick = {
                            selectedServer.value?.let { server ->
                                onServerSelected(server, autoMode.value)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD4AF37)),
                        enabled = selectedServer.value != null
                    ) {
                        SelectButtonLabel()
                    }
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                    ) {
                        DismissButtonLabel()
                    }
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // RIGHT COLUMN (70%) - Server List (SCROLLABLE)
            // ═══════════════════════════════════════════════════════════════
            Column(
                modifier = Modifier
                    .weight(0.7f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Available Servers",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                    // Calls the same onDismiss as the Cancel button.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        CloseIcon()
                    }
                }

                Divider(
                    color = Color(0xFF3A3A3A),
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each group is keyed by its serverName, so names must be unique within
                    // groupedServers because LazyColumn rejects duplicate keys. The key also lets
                    // an item keep its state when the list is reordered.
                    items(
                        count = groupedServers.size,
                        key = { index -> groupedServers[index].serverName }
                    ) { idx ->
                        ServerGroupRow(
                            groupedServers = groupedServers,
                            selectedServer = selectedServer,
                            autoMode = autoMode,
                            hasAutoSelected = hasAutoSelected,
                            idx = idx
                        )
                    }

                    // The empty message shows only once testing has finished. While isTesting is
                    // true, an empty list leaves the column blank.
                    if (groupedServers.isEmpty() && !isTesting) {
                        item {
                            EmptyServersLabel()
                        }
                    }
                }
            }
        }
    }
}

/**
 * One server's card in the list; picking a port makes it the manual choice.
 */
@Composable
private fun ServerGroupRow(
    groupedServers: List<ServerGroup>,
    selectedServer: MutableState<TestedServerOption?>,
    autoMode: MutableState<Boolean>,
    hasAutoSelected: MutableState<Boolean>,
    idx: Int
) {
    // The card gets the current selection as a plain value, read here so the card redraws when the
    // selection changes. All writes to the shared state happen in this lambda.
    GroupedServerCard(
        group = groupedServers[idx],
        selectedServer = selectedServer.value,
        onPortSelected = { port ->
            selectedServer.value = port
            // A pick by hand ends auto mode; turning auto mode on again picks the best server anew.
            autoMode.value = false
            hasAutoSelected.value = false
        }
    )
}

/** Says which mode is on; a tap switches between auto (fastest server) and manual. */
@Composable
private fun AutoModeNote(autoMode: MutableState<Boolean>) {
    // The tap flips only autoMode and leaves selectedServer and hasAutoSelected unchanged. The
    // previously picked server therefore stays selected, and the Select button stays enabled.
    Text(
        text = if (autoMode.value) "⚡ Auto mode\nfastest server" else "✋ Manual mode\ntap for auto",
        color = Color.White,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable { autoMode.value = !autoMode.value }.padding(8.dp)
    )
}

@Composable
private fun SelectButtonLabel() {
    Text("Select", color = Color.Black, fontWeight = FontWeight.Bold)
}

@Composable
private fun DismissButtonLabel() {
    Text("Cancel")
}

@Composable
private fun CloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
}

@Composable
private fun EmptyServersLabel() {
    Text("No servers available", color = Color.Gray, modifier = Modifier.padding(16.dp))
}
