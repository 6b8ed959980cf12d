/*
 * Renders the body of an admin dialog that first checks a typed password and, once that passes,
 * lets the user edit monitor settings stored in SharedPreferences. The caller owns most of the
 * state as MutableState parameters (the authentication flag, the typed password, the error flag,
 * the monitor ID input, both button toggles and the save confirmation), so the hosting dialog sees
 * those values across recompositions. The location, sound choice, menu visibility and sound-test
 * flag are remembered here, and the location and sound choice start from the stored preferences.
 * Nothing is persisted until the save button runs: it writes every value through one editor and
 * restarts MqttService when the trimmed monitor ID differs from the stored one. Flags that only
 * show a temporary state are reset by coroutines launched on the caller's scope after fixed
 * delays.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elrevik.app.models.AlarmSoundType
import com.elrevik.app.mqtt.MqttService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * adminPassword is compared to the typed text by exact, case-sensitive string equality with no
 * trimming. The MutableState parameters are read and written directly, so every change here is
 * visible to the caller at once.
 */
@Composable
internal fun AdminPanelDialogContent(
    context: Context,
    coroutineScope: CoroutineScope,
    prefs: SharedPreferences,
    onDismiss: () -> Unit,
    isAuthenticated: MutableState<Boolean>,
    password: MutableState<String>,
    showError: MutableState<Boolean>,
    adminPassword: String ,
    monitorIdInput: MutableState<String>,
    showSilenceButton: MutableState<Boolean>,
    showDismissButton: MutableState<Boolean>,
    showSaveSuccess: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Panel de Administración",
            style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold),
            color = Color(0xFF333333),
        )

        // The whole layout switches on this flag: when it is false, only the password form is
        // shown, and setting it to true recomposes into the settings branch.
        if (!isAuthenticated.value) {
            // Mostrar campo de contraseña
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    showError.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                label = { Text("Contraseña") },
                isError = showError.value,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (password.value == adminPassword) {
                            // The keyboard Done action repeats the button's check but is not
                            // subject to the button's enabled rule, so pressing Done with an empty
                            // field still runs the comparison.
                            isAuthenticated.value = true
                            showError.value = false
                        } else {
                            // The error stays set until the next keystroke, because onValueChange
                            // above clears it whenever the text changes.
                            showError.value = true
                        }
                    }
                )
            )

            // The caption's visibility follows showError alone, so it disappears as soon as the
            // user edits the password.
            if (showError.value) {
                Text(
                    text = "Contraseña incorrecta",
                    color = Color.Red,
                    style = MaterialTheme.typography.caption,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The button is enabled only while the field holds at least one character, and it
                // uses the same comparison as the keyboard path so both ways in behave alike.
                Button(
                    onClick = {
                        if (password.value == adminPassword) {
                            isAuthenticated.value = true
                            showError.value = false
                        } else {
                            showError.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = password.value.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFF0097A7)
                    )
                ) {
                    Text("Entrar")
                }

                // Cancel only calls onDismiss, and the typed password stays in the caller's state.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFF9E9E9E)
                    )
                ) {
                    Text("Cancelar")
                }
            }
        } else {
            // Panel de administración (autenticado)
            Divider(modifier = Modifier.padding(vertical = 8.dp))

            Text(
                text = "Configuración del Monitor",
                style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.SemiBold),
                color = Color(0xFF0097A7)
            )

            // Edits change only the in-memory input. The value is trimmed and written on save, and
            // a blank input leaves the stored monitor_id as it was.
            OutlinedTextField(
                value = monitorIdInput.value,
                onValueChange = { monitorIdInput.value = it },
                label = { Text("ID del Monitor") },
                placeholder = { Text("ej: casa1") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            )

            // --- CAMPO PARA UBICACIÓN ---
            Spacer(modifier = Modifier.height(8.dp))

            // remember has no keys, so prefs are read once when this branch first composes and
            // later changes to device_location are not picked up while it stays composed. A null
            // from getString becomes an empty string, so the field always has text to show.
            val deviceLocationInput = remember {
                mutableStateOf(prefs.getString("device_location", "") ?: "")
            }

            // On save, a blank or whitespace-only location removes the device_location key rather
            // than storing an empty value.
            OutlinedTextField(
                value = deviceLocationInput.value,
                onValueChange = { deviceLocationInput.value = it },
                label = { Text("Ubicación del Monitor") },
                placeholder = { Text("ej: Cocina, Sala, etc.") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            )

            // Texto de ayuda separado
            Text(
                text = "Aparecerá como: ElreVik de [ubicación]",
                modifier = Modifier.padding(start = 4.dp),
                color = Color.Gray,
                fontSize = 12.sp
            )
            // --- FIN CAMPO UBICACIÓN ---

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            Text(
                text = "Botones en Alarmas",
                style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.SemiBold),
                color = Color(0xFF0097A7)
            )

            // Toggle para mostrar botón Silenciar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = Color(0xFFF5F5F5),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This Column takes weight 1f so the labels use the remaining width and the Switch
                // keeps its natural size at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Botón Silenciar",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "Permite silenciar el sonido de la alarma",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
                // The toggle writes straight to the caller's state, and the value reaches
                // show_silence_button only when the save button runs.
                Switch(
                    checked = showSilenceButton.value,
                    onCheckedChange = { showSilenceButton.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF0097A7)
                    )
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Toggle para mostrar botón Descartar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = Color(0xFFF5F5F5),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Botón Descartar",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "Permite descartar y cerrar la alarma",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
                // This toggle behaves like the silence toggle, and its value is persisted to
                // show_dismiss_button on save.
                Switch(
                    checked = showDismissButton.value,
                    onCheckedChange = { showDismissButton.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF0097A7)
                    )
                )
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            Text(
                text = "Sonido de Alarma",
                style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.SemiBold),
                color = Color(0xFF0097A7)
            )

            // Selector de tipo de sonido
            val selectedSoundType = remember {
                // The stored name is turned back into the enum with valueOf. A stored "ALARM1"
                // gives AlarmSoundType.ALARM1, while a name matching no constant makes valueOf
                // throw and the catch falls back to ALARM1.
                mutableStateOf(
                    try {
                        AlarmSoundType.valueOf(
                            prefs.getString("alarm_sound_type", "ALARM1") ?: "ALARM1"
                        )
                    } catch (e: Exception) {
                        AlarmSoundType.ALARM1
                    }
                )
            }

            // This flag alone controls whether the dropdown is expanded. Clicking the row sets it,
            // and picking an entry or dismissing the menu clears it.
            val showSoundMenu = remember { mutableStateOf(false) }

            // The Box holds both the clickable row and the DropdownMenu, so the menu is anchored
            // to the row it was opened from.
            Box(modifier = Modifier) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color(0xFFF5F5F5),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { showSoundMenu.value = true }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = selectedSoundType.value.displayName,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = selectedSoundType.value.description,
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "Cambiar sonido",
                        tint = Color(0xFF0097A7)
                    )
                }

                DropdownMenu(
                    expanded = showSoundMenu.value,
                    onDismissRequest = { showSoundMenu.value = false }
                ) {
                    // The menu shows one entry per AlarmSoundType constant, in declaration order.
                    // Choosing one updates only the local selection and closes the menu, and the
                    // choice is stored on save.
                    AlarmSoundType.values().forEach { soundType ->
                        Text(
                            text = soundType.displayName,
                            modifier = Modifier
                                .clickable {
                                    selectedSoundType.value = soundType
                                    showSoundMenu.value = false
                                }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Botón para probar el sonido
            val isTestingSound = remember { mutableStateOf(false) }
            // The test button is guarded twice: the enabled flag greys it out, and the check
            // inside onClick ignores any tap that arrives before the disabled state is drawn.
            Button(
                onClick = {
                    if (!isTestingSound.value) {
                        // The flag is set before the broadcast, so a quick second tap in the same
                        // frame sends nothing. Tapping at t=0 keeps the button showing
                        // "Reproduciendo..." until about t=2 s, whatever the length of the sound.
                        isTestingSound.value = true
                        // Enviar broadcast para reproducir el sonido
                        val testIntent = Intent(MqttService.ACTION_TEST_ALARM_SOUND).apply {
                            // setPackage limits delivery to receivers in this app's own package.
                            // The extra carries the enum name (for example "ALARM1") of the sound
                            // currently selected, even if it has not been saved yet.
                            setPackage(context.packageName)
                            putExtra("sound_type", selectedSoundType.value.name)
                        }
                        context.sendBroadcast(testIntent)

                        // Resetear el estado después de 2 segundos
                        coroutineScope.launch {
                            // The 2000 ms delay is a fixed timeout that does not depend on
                            // playback; the launch runs on the caller's scope, not one owned by
                            // this composable.
                            delay(2000)
                            isTestingSound.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTestingSound.value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = if (isTestingSound.value) Color.Gray else Color(0xFF0097A7)
                )
            ) {
                Text(if (isTestingSound.value) "Reproduciendo..." else "Probar sonido")
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // The previous ID is read before the editor is created, so the restart check below
            // compares the new value with what was stored before this save.
            Button(
                onClick = {
                    // ID guardado antes de sobrescribirlo, para detectar cambios
                    val previousMonitorId = prefs.getString("monitor_id", "")

                    // Guardar configuración
                    val editor = prefs.edit()

                    if (monitorIdInput.value.isNotBlank()) {
                        // A blank monitor ID is neither written nor removed, so the earlier stored
                        // value survives. Surrounding spaces are trimmed, for example " casa1 " is
                        // stored as "casa1".
                        editor.putString("monitor_id", monitorIdInput.value.trim())
                    }

                    if (deviceLocationInput.value.isNotBlank()) {
                        // The location is trimmed the same way, for example "  Cocina " is stored
                        // as "Cocina".
                        editor.putString("device_location", deviceLocationInput.value.trim())
                    } else {
                        // Si está vacío, eliminar la preferencia
                        editor.remove("device_location")
                    }

                    // Guardar configuración de botones
                    editor.putBoolean("show_silence_button", showSilenceButton.value)
                    editor.putBoolean("show_dismiss_button", showDismissButton.value)

                    // Guardar tipo de sonido
                    editor.putString("alarm_sound_type", selectedSoundType.value.name)

                    editor.apply()

                    // Si cambió el ID del monitor, reiniciamos el servicio
                    if (monitorIdInput.value.isNotBlank() &&
                        monitorIdInput.value.trim() != previousMonitorId) {
                        // A restart happens only for a non-blank ID whose trimmed form differs
                        // from the stored one. With "casa1" stored, the input " casa1 " causes no
                        // restart while "casa2" does. apply() has already updated the in-memory
                        // preferences, so the restarted service reads the new ID.
                        val intent = Intent(context, MqttService::class.java)
                        // The same Intent is used to stop the running service and then start it
                        // again in the foreground.
                        context.stopService(intent)

                        // Iniciar el servicio con el nuevo ID
                        ContextCompat.startForegroundService(context, intent)
                    }

                    // Mostrar mensaje de éxito
                    showSaveSuccess.value = true

                    // Ocultar mensaje después de 3 segundos
                    coroutineScope.launch {
                        // The confirmation hides 3000 ms after the save, using the caller's
                        // coroutine scope.
                        delay(3000)
                        showSaveSuccess.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0xFF4CAF50)
                )
            ) {
                Text("Guardar configuración")
            }

            // The confirmation text follows caller-owned state, so it shows whenever the caller
            // sets that flag, not only right after a save.
            if (showSaveSuccess.value) {
                Text(
                    text = "✓ Configuración guardada exitosamente",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF4CAF50),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.caption
                )
            }

            // Cerrar only calls onDismiss. Unsaved changes held in the remembered local state are
            // lost when this content leaves composition, while the caller's states keep their
            // values.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0xFF9E9E9E)
                )
            ) {
                Text("Cerrar")
            }
        }
    }
}
