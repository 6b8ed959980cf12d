/*
 * Renders the exit confirmation as a password field with a Cancel button and a Confirm button. All
 * state is read from and written to the two MutableState objects the caller passes in, so it
 * survives recomposition. Whether it is reset when the dialog reopens is up to the caller. Any
 * edit hides the error again. Confirm either calls onSuccess or raises the flag, which recomposes
 * the field in its error style and adds the caption beneath it.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Body of the exit dialog, in the style of RebootPasswordDialogContent: the caller owns the typed
 * password and the error flag. onSuccess runs only when the password matches exactly.
 */
@Composable
internal fun ExitPasswordContent(
    password: MutableState<String>,
    showError: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    exitPassword: String
) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            text = "Confirmar Salida",
            color = Color(0xFF0097A7),
            style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = "Ingrese la contraseña de administrador para continuar.",
            color = Color.Gray,
            style = MaterialTheme.typography.body2
        )
        // Clearing showError on every change removes the red state as soon as the user edits after
        // a failed attempt.
        OutlinedTextField(
            value = password.value,
            onValueChange = {
                password.value = it
                showError.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contraseña de administrador") },
            isError = showError.value,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(8.dp)
        )
        // The caption is composed only while the flag is set, so the layout grows by one line
        // after a wrong password.
        if (showError.value) {
            Text(text = "Contraseña incorrecta", color = Color.Red, style = MaterialTheme.typography.caption)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E))
            ) { Text("Cancelar") }
            // The comparison is plain string equality: with an expected value of "1234", typing
            // "1234 " or "1243" sets the error. onSuccess is not called a second time by this
            // button until another Confirm tap.
            Button(
                onClick = { if (password.value == exitPassword) onSuccess() else showError.value = true },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF0097A7))
            ) { Text("Confirmar") }
        }
    }
}
