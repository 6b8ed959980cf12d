/*
 * Shows a full-screen alarm overlay for a list of AlarmToast entries, treating the last entry as
 * the newest. ToastContainer keeps a remembered flag that switches between AlarmDialogCentered,
 * which shows only the newest alarm with a count of the others, and AllAlarmsDialog, which lists
 * every entry through AlarmListItem, newest first. Both dialogs measure their space with
 * BoxWithConstraints and size everything from a tablet/small-screen split. The silence and dismiss
 * buttons leave the UI as broadcasts limited to this app's package, using MqttService action
 * constants. Dismiss also clears isMuted on MainActivity and then hands the shown alarm back to
 * the caller.
 */
package com.elrevik.app.ui.components.alarms

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrevik.app.MainActivity
import com.elrevik.app.models.AlarmToast
import com.elrevik.app.mqtt.MqttService

/**
 * Contenedor principal para toasts de alarma
 * Con información contextual (posición, total alarmas)
 */
@Composable
fun ToastContainer(
    toasts: List<AlarmToast>,
    onDismiss: (AlarmToast) -> Unit,
    showSilenceButton: Boolean = true,
    showDismissButton: Boolean = true
) {
    // Read here, in composable scope, because CompositionLocals cannot be read inside the onClick
    // lambdas below; those lambdas capture it to send broadcasts and to reach MainActivity.
    val context = LocalContext.current
    // Runs on every recomposition, not only when the flags change, so it fires each time the toast
    // list updates.
    Log.d("ToastContainer", "showSilenceButton=$showSilenceButton, showDismissButton=$showDismissButton")
    // Remembered outside the isNotEmpty check, so the flag keeps its value while the list is
    // empty; toasts that arrive later open in whichever view was last shown.
    var showAllAlarms by remember { mutableStateOf(false) }

    // An empty list emits nothing, so there is no overlay and no click handlers. Both child
    // dialogs therefore always receive at least one alarm from here.
    if (toasts.isNotEmpty()) {
        // Only the list dialog's onBack sets the flag back to false. Adding or removing toasts
        // does not reset it.
        if (showAllAlarms) {
            // Diálogo con todas las alarmas
            AllAlarmsDialog(
                alarms = toasts,
                onBack = { showAllAlarms = false }
            )
        } else {
            // Diálogo normal de alarma
            val latestAlarm = toasts.last()
            // With three toasts, latestAlarm is toasts[2] and totalAlarms is 3, so the header
            // reads "ALARMA 1/3 ▼" and the badge shows "+2".
            val totalAlarms = toasts.size

            // onSilence only broadcasts ACTION_MUTE and leaves the toast in place. onDismiss runs
            // its steps in order: clear the activity flag, broadcast ACTION_CANCEL_ALARM, then
            // call the caller's onDismiss with the alarm that was shown. setPackage keeps both
            // intents inside this app. latestAlarm is captured when the dialog is composed, so the
            // callback always refers to the alarm on screen.
            AlarmDialogCentered(
                alarm = latestAlarm,
                totalAlarms = totalAlarms,
                onShowAll = { showAllAlarms = true },
                onSilence = {
                    val silenceIntent = Intent(MqttService.ACTION_MUTE)
                    silenceIntent.setPackage(context.packageName)
                    context.sendBroadcast(silenceIntent)
                },
                onDismiss = {
                    // Resetear isMuted a false al descartar la alarma
                    val activity = context as? MainActivity
                    if (activity != null) {
                        // The safe cast yields null when the context is anything other than
                        // MainActivity itself, such as a wrapper context. The reset is then
                        // skipped without notice, but the cancel broadcast and callback still run.
                        activity.isMuted = false
                        Log.d("ToastContainer", "isMuted reseteado a false al descartar alarma")
                    }

                    // Cancelar la alarma cuando se descarta desde la UI
                    val cancelIntent = Intent(MqttService.ACTION_CANCEL_ALARM)
                    cancelIntent.setPackage(context.packageName)
                    context.sendBroadcast(cancelIntent)
                    onDismiss(latestAlarm)
                },
                showSilenceButton = showSilenceButton,
                showDismissButton = showDismissButton
            )
        }
    }
}

/**
 * Diálogo de alarma centrado con información de posición
 * Responsive para tablets
 */
@Composable
fun AlarmDialogCentered(
    alarm: AlarmToast,
    totalAlarms: Int,
    onShowAll: () -> Unit,
    onSilence: () -> Unit,
    onDismiss: () -> Unit,
    showSilenceButton: Boolean,
    showDismissButton: Boolean
) {
    // Fondo semi-transparente
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // Card centrado con información
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The two flags are independent. A landscape tablet of 900x500 dp is both a tablet
            // (width over 800) and a small screen (height under 600), and the when blocks below
            // resolve that case differently depending on their branch order.
            val isTablet = maxWidth > 800.dp
            // Either dimension under 600 dp is enough to count as small, so a 700x550 dp window is
            // small even though its width is not.
            val isSmallScreen = maxWidth < 600.dp || maxHeight < 600.dp

            // Responsive según tipo de dispositivo
            // Tablets: Más compactos y centrados
            val dialogWidthFraction = when {
                // The tablet branch comes first here. For the 900x500 dp case the dialog takes 60%
                // of the width, or 540 dp.
                isTablet -> 0.6f  // 60% en tablets
                isSmallScreen -> 0.95f  // 95% en móviles pequeños
                else -> 0.85f  // 85% en móviles normales
            }
            // Same order as the width, so that 900x500 dp case gets 70% of 500, which is 350 dp of
            // height.
            val dialogHeightFraction = when {
                isTablet -> 0.7f  // 70% en tablets
                isSmallScreen -> 0.9f  // 90% en móviles pequeños
                else -> 0.8f  // 80% en móviles normales
            }

            // Padding más reducido en pantallas pequeñas
            val paddingSize = when {
                // The small-screen branch comes first here and in the size blocks below, the
                // opposite of the fraction blocks. The 900x500 dp case therefore gets a
                // wide-tablet frame but the small padding and text sizes.
                isSmallScreen -> 12.dp  // Padding mínimo en pantallas pequeñas
                isTablet -> 24.dp
                else -> 16.dp
            }
            // Measured in sp because the alarm icon is an emoji drawn as Text, so it also scales
            // with the user's font-size setting.
            val iconSize = when {
                isSmallScreen -> 40.sp  // Icono más pequeño en pantallas pequeñas
                isTablet -> 70.sp
                else -> 60.sp
            }
            val titleSize = when {
                isSmallScreen -> 18.sp  // Título más pequeño en pantallas pequeñas
                isTablet -> 28.sp
                else -> 24.sp
            }
            val messageSize = when {
                isSmallScreen -> 14.sp  // Mensaje más pequeño en pantallas pequeñas
                isTablet -> 18.sp
                else -> 16.sp
            }
            val buttonSize = when {
                isSmallScreen -> 18.sp  // Texto de botones más pequeño en pantallas pequeñas
                isTablet -> 24.sp
                else -> 22.sp
            }

            // The fractions apply to the BoxWithConstraints bounds. Then 8 dp of horizontal
            // padding comes off inside that width: a 400 dp small phone gets a 380 dp card with
            // 364 dp for content.
            Card(
                modifier = Modifier
                    .fillMaxWidth(dialogWidthFraction)
                    .fillMaxHeight(dialogHeightFraction)
                    .padding(horizontal = 8.dp),
                shape = RoundedCornerShape(16.dp),
                backgroundColor = Color.White,
                elevation = 24.dp
            ) {
                // Holds a header, a weighted alarm card and a button row. The weighted card takes
                // all the height the other two leave, which keeps the buttons pinned to the bottom
                // of the dialog.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingSize)
                ) {
                    // Header con iconos en paralelo y contador de posición
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Solo mostrar icono si hay espacio suficiente
                        if (!isSmallScreen || totalAlarms == 1) {
                            // On small screens the large icon appears only for a single alarm.
                            // With several alarms, its space goes to the counter title and the
                            // "+N" badge.
                            Text(
                                text = "🚨",
                                fontSize = iconSize
                            )
                        }

                        // Título con contador de posición integrado
                        Text(
                            text = if (totalAlarms == 1) {
                                "ALARMA"
                            } else {
                                "ALARMA 1/$totalAlarms ${if (totalAlarms > 1) "▼" else ""}"
                            },
                            fontSize = titleSize,
                            fontWeight = FontWeight.Bold,
                            color = if (totalAlarms == 1) {
                                Color(0xFFD32F2F)
                            } else {
                                Color(0xFFD32F2F) // Mismo color, con badge informativo
                            },
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = totalAlarms > 1) { onShowAll() }
                        )

                        // Badge clickeable con el número de alarmas (solo si hay otras)
                        if (totalAlarms > 1) {
                            // The badge counts the alarms not shown, so four alarms give "+3".
                            // Both the badge and the title call onShowAll, but the title's
                            // clickable is disabled for a single alarm and the badge exists only
                            // when there is more than one.
                            Box(
                                modifier = Modifier
                                    .background(
                                        Color(0xFFD32F2F),
                                        RoundedCornerShape(12.dp)
                                    )
                                    .clickable { onShowAll() }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "+${totalAlarms - 1}",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Información de la alarma
                    // Padding reducido en pantallas pequeñas
                    val alarmCardPadding = if (isSmallScreen) 12.dp else 16.dp
                    // This second group of sizes depends only on isSmallScreen. Tablets and normal
                    // phones get the same inner card sizes.
                    val alarmIconSize = if (isSmallScreen) 24.sp else 32.sp
                    val alarmTextSize = if (isSmallScreen) 14.sp else 16.sp
                    val alarmLineHeight = if (isSmallScreen) 18.sp else 20.sp
                    val alarmButtonTextSize = if (isSmallScreen) 12.sp else 14.sp
                    val alarmButtonIconSize = if (isSmallScreen) 16.dp else 18.dp
                    // As the only weighted child of the Column, the card absorbs whatever height
                    // the header and button row leave, whether on a small screen or not.
                    Card(
                        // Peso reducido en pantallas pequeñas
                        modifier = Modifier
                            .weight(if (isSmallScreen) 0.5f else 1f)
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        backgroundColor = Color(0xFFFFF3E0),
                        elevation = 4.dp
                    ) {
                        // The border comes before the padding in the chain. It therefore traces
                        // the card's rounded edge, and the content sits alarmCardPadding inside
                        // it.
                        Column(
                            // Padding reducido en pantallas pequeñas
                            modifier = Modifier
                                .fillMaxSize()
                                .border(
                                    width = 2.dp,
                                    color = Color(0xFFFF9800),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .padding(alarmCardPadding),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "🚨",
                                    fontSize = alarmIconSize
                                )
                                // With unlimited maxLines and Visible overflow, the message wraps
                                // in full and never gets an ellipsis.
                                Text(
                                    text = alarm.message,
                                    fontSize = alarmTextSize,
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color(0xFF212121),
                                    lineHeight = alarmLineHeight,
                                    softWrap = true,
                                    overflow = TextOverflow.Visible,
                                    maxLines = Int.MAX_VALUE
                                )
                            }

                            // An empty value string hides the badge entirely.
                            if (alarm.value.isNotEmpty()) {
                                // Padding y tamaños reducidos en pantallas pequeñas
                                val badgePadding = if (isSmallScreen) 8.dp else 12.dp
                                val badgeTextSize = if (isSmallScreen) 11.sp else 12.sp
                                val badgeIconSize = if (isSmallScreen) 12.sp else 14.sp
                                // The colour and icon match exact, case-sensitive strings. A value
                                // such as "alert" or "Critical" falls through to grey with a white
                                // circle but still prints its raw text. AlarmListItem maps the
                                // same three values to a different palette, so a change to one
                                // mapping does not carry over to the other.
                                Surface(
                                    shape = RoundedCornerShape(4.dp),
                                    color = when(alarm.value) {
                                        "Alert" -> Color(0xFFFF6B6B)
                                        "Warning" -> Color(0xFFFFA000)
                                        "Reset" -> Color(0xFF4CAF50)
                                        else -> Color(0xFF9E9E9E)
                                    },
                                    elevation = 0.dp
                                ) {
                                    Row(
                                        modifier = Modifier.padding(
                                            horizontal = badgePadding,
                                            vertical = if (isSmallScreen) 4.dp else 6.dp
                                        ),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = when(alarm.value) {
                                                "Alert" -> "🔴"
                                                "Warning" -> "🟡"
                                                "Reset" -> "🟢"
                                                else -> "⚪"
                                            },
                                            fontSize = badgeIconSize
                                        )
                                        Text(
                                            text = alarm.value,
                                            color = Color.White,
                                            fontSize = badgeTextSize,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }

                            // Shown only for non-empty info. It reuses the alarmButton* sizes for
                            // its icon and text: 16 dp and 12 sp on small screens, otherwise 18 dp
                            // and 14 sp.
                            if (alarm.info.isNotEmpty()) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.Info,
                                        contentDescription = "Info",
                                        modifier = Modifier.size(alarmButtonIconSize),
                                        tint = Color.Gray
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        text = alarm.info,
                                        fontSize = alarmButtonTextSize,
                                        color = Color.Gray
                                    )
                                }
                            }
                        }
                    }

                    // Botones de acción
                    // Altura y tamaños reducidos en pantallas pequeñas
                    val buttonHeight = if (isSmallScreen) 44.dp else 56.dp
                    val buttonIconSize = if (isSmallScreen) 16.sp else 20.sp
                    val buttonTextSize = if (isSmallScreen) 13.sp else 16.sp
                    val buttonSpacerWidth = if (isSmallScreen) 8.dp else 12.dp
                    // Each slot has weight 1f, so every visible button takes half the row. A
                    // hidden button leaves a Spacer of the same weight and height, so the other
                    // button never stretches. With both hidden, the row is just an empty band of
                    // buttonHeight.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            // Espaciado reducido en pantallas pequeñas
                            .padding(
                                top = if (isSmallScreen) 8.dp else 16.dp,
                                bottom = if (isSmallScreen) 4.dp else 8.dp
                            ),
                        horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 8.dp else 12.dp)
                    ) {
                        // Botón Silenciar
                        if (showSilenceButton) {
                            // Calls onSilence straight through. In ToastContainer that only
                            // broadcasts the mute action, so the dialog stays open after
                            // silencing.
                            Button(
                                onClick = onSilence,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(buttonHeight),
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = Color(0xFF2196F3)
                                ),
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(
                                    horizontal = 8.dp,
                                    vertical = if (isSmallScreen) 4.dp else 8.dp
                                )
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 4.dp else 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The emoji icon is Text sized in sp, like the header icon,
                                    // rather than a vector Icon sized in dp.
                                    Text("🔕", fontSize = buttonIconSize)
                                    Text(
                                        "SILENCIAR",
                                        fontSize = buttonTextSize,
                                        fontWeight = FontWeight.Bold,
                                        softWrap = true,
                                        overflow = TextOverflow.Visible,
                                        maxLines = 2
                                    )
                                }
                            }
                        } else {
                            // Placeholder para mantener el espaciado cuando el botón está deshabilitado
                            Spacer(modifier = Modifier.weight(1f).height(buttonHeight))
                        }

                        // Botón Descartar
                        if (showDismissButton) {
                            // Calls onDismiss directly. Removing the alarm from the list depends
                            // on what ToastContainer's caller does in its own onDismiss.
                            Button(
                                onClick = onDismiss,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(buttonHeight),
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = Color(0xFF4CAF50)
                                ),
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(
                                    horizontal = 8.dp,
                                    vertical = if (isSmallScreen) 4.dp else 8.dp
                                )
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 4.dp else 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The check mark is a text character, so it follows font
                                    // scaling just as the silence emoji does.
                                    Text("✓", fontSize = buttonIconSize)
                                    Text(
                                        "DESCARTAR",
                                        fontSize = buttonTextSize,
                                        fontWeight = FontWeight.Bold,
                                        softWrap = true,
                                        overflow = TextOverflow.Visible,
                                        maxLines = 2
                                    )
                                }
                            }
                        } else {
                            // Placeholder para mantener el espaciado cuando el botón está deshabilitado
                            Spacer(modifier = Modifier.weight(1f).height(buttonHeight))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Diálogo con lista completa de alarmas
 */
@Composable
fun AllAlarmsDialog(
    alarms: List<AlarmToast>,
    onBack: () -> Unit
) {
    // Fondo semi-transparente
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // Card centrado con lista de alarmas - Responsive
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Same thresholds as AlarmDialogCentered, so a 900x500 dp window again counts as both
            // tablet and small screen.
            val isTablet = maxWidth > 800.dp
            val isSmallScreen = maxWidth < 600.dp || maxHeight < 600.dp

            // Ajustar dimensiones según tipo de dispositivo y tamaño de pantalla
            // Más grande en pantallas pequeñas
            val dialogWidthFraction = when {
                // The tablet branch comes first here too. The list dialog is 70% wide on tablets,
                // compared with 60% for the single-alarm dialog.
                isTablet -> 0.7f  // Más estrecho en tablets
                isSmallScreen -> 0.95f  // Más ancho en móviles pequeños
                else -> 0.85f  // Normal en móviles normales
            }
            val dialogHeightFraction = when {
                isTablet -> 0.7f  // Más corto en tablets
                isSmallScreen -> 0.92f  // Más alto en pantallas pequeñas
                else -> 0.8f
            }
            // The small-screen branch comes first for the title, so the 900x500 dp case gets 16
            // sp.
            val titleSize = when {
                isSmallScreen -> 16.sp  // Título más pequeño en pantallas pequeñas
                isTablet -> 22.sp
                else -> 20.sp
            }
            val iconSize = when {
                isSmallScreen -> 32.dp  // Icono más pequeño
                isTablet -> 44.dp
                else -> 40.dp
            }
            // Tablets and normal phones share 16 dp here. Only small screens drop to 12 dp.
            val paddingSize = when {
                isSmallScreen -> 12.dp  // Padding mínimo
                isTablet -> 16.dp
                else -> 16.dp
            }

            // Uses 4 dp of horizontal padding where the single-alarm card uses 8 dp, leaving more
            // width for list rows on narrow screens.
            Card(
                modifier = Modifier
                    .fillMaxWidth(dialogWidthFraction)
                    .fillMaxHeight(dialogHeightFraction)
                    .padding(horizontal = 4.dp),  // Padding horizontal mínimo
                shape = RoundedCornerShape(16.dp),
                backgroundColor = Color.White,
                elevation = 24.dp
            ) {
                // The header keeps its natural height. The LazyColumn below is weighted to fill
                // the rest of the card, so long lists scroll inside the card rather than pushing
                // it past the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingSize)
                ) {
                    // Header con botón atrás
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onBack only clears ToastContainer's showAllAlarms flag. No alarm is
                        // silenced, cancelled or removed when going back.
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, "Volver")
                        }
                        Spacer(Modifier.width(8.dp))
                        // The count is the full list size, including the alarm the single dialog
                        // shows. Three alarms read "TODAS LAS ALARMAS (3)", while the other dialog
                        // shows "+2".
                        Text(
                            text = "TODAS LAS ALARMAS (${alarms.size})",
                            fontSize = titleSize,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFD32F2F)
                        )
                    }

                    // Lista de todas las alarmas (más recientes primero)
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // reversed() builds a new list on each composition, so [A, B, C] displays
                        // as C, B, A, with the newest first, matching ToastContainer's use of
                        // last() as newest. Items have no key, so rows are tracked by position.
                        items(alarms.reversed()) { alarm ->
                            AlarmListItem(alarm, isSmallScreen)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Item individual de la lista de alarmas
 * Versión más simple y compacta que el diálogo principal
 */
@Composable
fun AlarmListItem(alarm: AlarmToast, isSmallScreen: Boolean = false) {
    // Sizes depend only on the isSmallScreen flag passed in. Its default of false gives the larger
    // set when a caller omits it.
    val iconSize = if (isSmallScreen) 24.sp else 32.sp
    val messageSize = if (isSmallScreen) 14.sp else 16.sp
    val messageLineHeight = if (isSmallScreen) 19.sp else 22.sp
    val timestampSize = if (isSmallScreen) 11.sp else 13.sp
    val padding = if (isSmallScreen) 12.dp else 16.dp
    val spacing = if (isSmallScreen) 8.dp else 12.dp

    // Sections stack as message, info, value badge, then timestamp. The single-alarm dialog puts
    // the value badge before the info row.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = Color.White,
        elevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 2.dp,
                    color = Color(0xFFFF9800),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(padding),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Icono de alerta
            Text(
                text = "🚨",
                fontSize = iconSize,
                modifier = Modifier.align(Alignment.Top)
            )

            // Contenido
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Mensaje principal - mostrar completo sin límite de líneas
                Text(
                    text = alarm.message,
                    fontSize = messageSize,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333),
                    lineHeight = messageLineHeight,
                    softWrap = true,
                    overflow = TextOverflow.Visible,
                    maxLines = Int.MAX_VALUE,
                    modifier = Modifier.fillMaxWidth()
                )

                // Información adicional
                if (alarm.info.isNotEmpty()) {
                    // Uses fixed 12 dp and 11 sp sizes, so unlike the dialog's info row it does
                    // not shrink on small screens.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Info,
                            contentDescription = "Info",
                            modifier = Modifier.size(12.dp),
                            tint = Color.Gray
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = alarm.info,
                            fontSize = 11.sp,
                            color = Color.Gray
                        )
                    }
                }

                // Badge con el valor
                if (alarm.value.isNotEmpty()) {
                    // Same string matching as the dialog badge, but with a darker palette: "Reset"
                    // is blue here and green in the dialog, and unknown values are a darker grey.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = when(alarm.value) {
                            "Alert" -> Color(0xFFD32F2F)
                            "Warning" -> Color(0xFFF57C00)
                            "Reset" -> Color(0xFF1976D2)
                            else -> Color(0xFF757575)
                        },
                        elevation = 0.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The emoji mapping is the same as in the dialog badge, so only the
                            // background colours differ between the two views.
                            Text(
                                text = when(alarm.value) {
                                    "Alert" -> "🔴"
                                    "Warning" -> "🟡"
                                    "Reset" -> "🟢"
                                    else -> "⚪"
                                },
                                fontSize = 10.sp
                            )
                            Text(
                                text = alarm.value,
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Timestamp
                val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                // The formatters are created again on every composition of the item and use the
                // device's default locale and time zone. Small screens print a two-digit year,
                // giving "dd/MM/yy - HH:mm:ss"; others print four digits.
                val dateFormat = if (isSmallScreen) {
                    java.text.SimpleDateFormat("dd/MM/yy", java.util.Locale.getDefault())  // Fecha más corta en pantallas pequeñas
                } else {
                    java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
                }
                // java.util.Date(long) reads alarm.timestamp as milliseconds since the epoch. The
                // text is the date part, a dash, then a 24-hour time with seconds.
                Text(
                    text = "${dateFormat.format(java.util.Date(alarm.timestamp))} - ${sdf.format(java.util.Date(alarm.timestamp))}",
                    fontSize = timestampSize,
                    color = Color(0xFF666666)
                )
            }
        }
    }
}
