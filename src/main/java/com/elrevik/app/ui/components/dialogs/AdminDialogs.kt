/*
 * Three password-gated dialogs, each showing a Compose Dialog with a rounded, elevated Card. Each
 * dialog creates its own remembered state, such as the typed password and an error flag, and
 * passes it with a fixed password constant to a separate content composable that renders the body.
 * AdminPanelDialog also reads saved settings from SharedPreferences and gives them to its content
 * as editable state, along with a coroutine scope.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun AdminPanelDialog(
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onMute: () -> Unit,
    isMuted: Boolean
) {
    val context = LocalContext.current
    // Remembered so the preferences file is looked up once per composition, not on every
    // recomposition; MODE_PRIVATE keeps it to this app.
    val prefs = remember { context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE) }
    val password = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    // Authentication starts false and lives only while the dialog is composed, so reopening the
    // panel asks for the password again.
    val isAuthenticated = remember { mutableStateOf(false) }

    val ADMIN_PASSWORD = "<ADMIN_PASSWORD>"

    // Monitoriaus ID ir mygtukų rodymo nustatymai
    val monitorIdInput = remember { mutableStateOf(prefs.getString("monitor_id", "") ?: "") }
    // A missing key defaults to true for both flags; a missing monitor_id falls back to an empty
    // string.
    val showSilenceButton = remember { mutableStateOf(prefs.getBoolean("show_silence_button", true)) }
    val showDismissButton = remember { mutableStateOf(prefs.getBoolean("show_dismiss_button", true)) }
    val showSaveSuccess = remember { mutableStateOf(false) }
    // This scope is cancelled when the dialog leaves composition, so work started from the content
    // cannot outlive the dialog.
    val coroutineScope = rememberCoroutineScope()

    // Pagrindinis dialogas
    Dialog(onDismissRequest = onDismiss) {
        // Vertical scrolling keeps the panel usable when its content is taller than the window.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            // The MutableState holders are passed as objects, so the content's writes update the
            // same state kept here.
            AdminPanelDialogContent(
                context, coroutineScope, prefs, onDismiss, isAuthenticated, password,
                showError, ADMIN_PASSWORD, monitorIdInput, showSilenceButton,
                showDismissButton, showSaveSuccess
            )
        }
    }
}

// Išėjimo slaptažodžio dialogas
@Composable
fun ExitPasswordDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val password = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    val EXIT_PASSWORD = "<ADMIN_PASSWORD>"

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            ExitPasswordContent(
                password, showError, onDismiss, onSuccess, EXIT_PASSWORD
            )
        }
    }
}

// Perkrovimo mygtuko slaptažodžio dialogas
@Composable
fun RebootPasswordDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val password = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    val REBOOT_PASSWORD = "<ADMIN_PASSWORD>" // tas pats slaptažodis kaip ir išėjimui

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            // RebootPasswordDialogContent returns a function value, and the trailing parentheses
            // call it at once inside the Card.
            RebootPasswordDialogContent(
                onSuccess, password, showError, REBOOT_PASSWORD, onDismiss
            )()
        }
    }
}
