/*
 * Shows the stored events in a dialog card. The list is loaded by loadHistoryEvents and reversed,
 * so the last event in stored order appears at the top. The list is remembered without keys, so it
 * is read once each time the dialog enters composition; events stored while it is open appear only
 * after it is reopened. The title, the list (or the empty message) and the Close button share the
 * card's height.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elrevik.app.models.EventType
import com.elrevik.app.utils.loadHistoryEvents
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Últimas alertas": the stored history, newest first, read once when the dialog opens.
 */
@Composable
fun HistoryDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Because remember has no keys, recompositions reuse this list and do not read storage again.
    val events = remember { loadHistoryEvents(context).reversed() }
    // The formatter is remembered so it is not rebuilt for each row. Its pattern gives a two-digit
    // day and month, a four-digit year and a 24-hour time with seconds, using the device's default
    // locale.
    val timeFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()) }

    Dialog(onDismissRequest = onDismiss) {
        // The card takes 85 % of the dialog's available height, for example 680 dp of 800 dp.
        Card(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "Últimas alertas",
                    color = Color(0xFF0097A7),
                    style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold)
                )
                // The empty message takes the same weight(1f) as the list, which keeps the Close
                // button at the bottom in both cases.
                if (events.isEmpty()) {
                    Text("No hay alertas registradas", color = Color.Gray, modifier = Modifier.weight(1f))
                } else {
                    // weight(1f) gives the list the height left after the title and the button, so
                    // a long history scrolls inside the card. Rows are composed lazily as they
                    // scroll into view.
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heading uses the enum's toString, its constant name, for example
                        // "ALARM · " followed by the value.
                        items(events) { event ->
                            Card(modifier = Modifier.fillMaxWidth(), backgroundColor = Color(0xFFF5F5F5), elevation = 0.dp) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    Text(
                                        text = "${event.type} · ${event.value}",
                                        fontWeight = FontWeight.Bold,
                                        color = when (event.type) {
                                            EventType.ALARM -> Color(0xFFD32F2F)
                                            EventType.RESET -> Color(0xFF4CAF50)
                                            EventType.CONFIG_CHANGE -> Color(0xFF1976D2)
                                        }
                                    )
                                    Text(text = event.text)
                                    Text(
                                        text = timeFormat.format(Date(event.timestamp)),
                                        color = Color.Gray,
                                        style = MaterialTheme.typography.caption
                                    )
                                }
                            }
                        }
                    }
                }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E))
                ) { Text("Cerrar", color = Color.White) }
            }
        }
    }
}
