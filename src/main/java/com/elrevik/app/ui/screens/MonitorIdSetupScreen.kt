/*
 * Renders the setup form as a controlled text field inside a centred card. Each keystroke goes to
 * onValueChange, and the button calls onSubmit with no argument, so the caller must read the
 * current ID from its own state. Nothing here trims or checks the text.
 */
package com.elrevik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * First-run form: the monitor ID field and the button that submits it. Checking and saving the
 * value is left to onSubmit.
 */
@Composable
fun MonitorIdSetupScreen(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The card takes 60 % of the available width, for example 768 dp on a 1280 dp wide screen.
        Surface(
            modifier = Modifier.fillMaxWidth(0.6f),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Configuración inicial",
                    color = Color(0xFF0097A7),
                    style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold)
                )
                // singleLine keeps the ID on one line.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = { Text("ID del Monitor") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The button stays enabled even when the field is empty, so any handling of an
                // empty ID belongs to onSubmit.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF0097A7))
                ) { Text("Guardar", color = Color.White) }
            }
        }
    }
}
