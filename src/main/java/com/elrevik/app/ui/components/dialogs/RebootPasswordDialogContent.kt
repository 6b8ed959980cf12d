/*
 * Shows a reboot confirmation form that asks for a password before calling a success callback. It
 * has a title, a warning, a masked password field, an optional error line and a row with Cancel
 * and Reboot buttons. The typed text and the error flag live in MutableState objects that the
 * caller owns, so they survive recomposition and the caller can reset them. Every keystroke writes
 * the text and clears the error. The keyboard Done action and the Reboot button both compare the
 * text with rebootPassword and then either call onSuccess or raise the error flag.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

internal class RebootPasswordDialogContent(
    private val onSuccess: () -> Unit,
    private val passwordState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
    private val rebootPassword: String,
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {

    /**
     * Reads passwordState and showErrorState, so Compose recomposes this content whenever either
     * value changes.
     */
    @Composable
    override fun invoke() {
        // The 16dp spacing applies between whichever children are present, so the gap above the
        // error text appears only while that text is shown.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Título
            Text(
                text = "Confirmar Reinicio",
                color = Color(0xFFDC3545), // red
                style = MaterialTheme.typography.h5.copy(
                    fontWeight = FontWeight.Bold
                )
            )

            // Mensaje
            Text(
                text = "Esta acción reiniciará el dispositivo. Por favor, ingrese la contraseña de administrador para continuar.",
                color = Color.Gray,
                style = MaterialTheme.typography.body2
            )

            // Campo de contraseña
            OutlinedTextField(
                value = passwordState.value,
                onValueChange = { newValue ->
                    passwordState.value = newValue
                    showErrorState.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Contraseña de administrador") },
                isError = showErrorState.value,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (passwordState.value == rebootPassword) {
                            // The check is plain case-sensitive string equality. This class never
                            // clears passwordState or showErrorState after success, so the caller
                            // must reset them if the form is shown again.
                            onSuccess()
                        } else {
                            // A wrong entry keeps the typed text and marks the field as an error.
                            // The flag stays set until the next keystroke clears it in
                            // onValueChange.
                            showErrorState.value = true
                        }
                    }
                ),
                shape = RoundedCornerShape(8.dp)
            )

            // Error
            if (showErrorState.value) {
                // This text is composed only while the flag is true, so a failed attempt makes the
                // column one row taller and pushes the buttons down.
                Text(
                    text = "Contraseña incorrecta",
                    color = Color.Red,
                    style = MaterialTheme.typography.caption
                )
            }

            // Botones
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancelar
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFF9E9E9E) // gray
                    )
                ) {
                    // Cancel calls onDismiss directly and leaves the typed text and the error flag
                    // unchanged.
                    Text("Cancelar")
                }

                // Confirmar
                Button(
                    onClick = {
                        if (passwordState.value == rebootPassword) {
                            // Repeats the check in the Done action, so both paths must change
                            // together if the rule changes.
                            onSuccess()
                        } else {
                            showErrorState.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFFDC3545) // red
                    )
                ) {
                    // Both buttons use weight(1f), so they split the row width equally after the
                    // 8dp gap.
                    Text("Reiniciar")
                }
            }
        }
    }
}
