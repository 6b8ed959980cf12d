/*
 * Renders the MQTT account form as controlled fields: each shows the value the caller passes in
 * and sends every keystroke back through its callback, so the caller holds the draft text. Cancel
 * only calls onDismiss and leaves the stored values untouched. Save writes the drafts to the given
 * SharedPreferences first and then dismisses.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Body of the MQTT account dialog. Saving stores the three values under the keys that MqttService
 * reads (mqtt_host, mqtt_user, mqtt_pass) and closes; the service uses them on its next attempt.
 */
@Composable
internal fun AccountConfigDialogContent(
    mqttHost: String,
    onMqttHostChange: (String) -> Unit,
    mqttUser: String,
    onMqttUserChange: (String) -> Unit,
    mqttPass: String,
    onMqttPassChange: (String) -> Unit,
    onDismiss: () -> Unit,
    prefs: SharedPreferences,
    context: Context
) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "Cuenta MQTT",
            color = Color(0xFF0097A7),
            style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold)
        )
        OutlinedTextField(
            value = mqttHost,
            onValueChange = onMqttHostChange,
            label = { Text("Servidor MQTT") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = mqttUser,
            onValueChange = onMqttUserChange,
            label = { Text("Usuario") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The mask changes only what is drawn; onMqttPassChange still receives the plain text.
        OutlinedTextField(
            value = mqttPass,
            onValueChange = onMqttPassChange,
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Both buttons use weight(1f), so they split the row's width equally after the 8 dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E))
            ) { Text("Cancelar") }
            // Host and user are trimmed, so " broker.local " is stored as "broker.local", but the
            // password is stored exactly as typed, leading and trailing spaces included. Empty
            // fields are saved as empty strings, with no check. apply() makes the new values
            // visible at once to readers of the same preferences and writes them to disk in the
            // background. onDismiss runs only after the edit has been queued.
            Button(
                onClick = {
                    prefs.edit()
                        .putString("mqtt_host", mqttHost.trim())
                        .putString("mqtt_user", mqttUser.trim())
                        .putString("mqtt_pass", mqttPass)
                        .apply()
                    onDismiss()
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50))
            ) { Text("Guardar") }
        }
    }
}
