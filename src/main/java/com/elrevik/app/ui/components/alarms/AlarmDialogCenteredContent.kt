/*
 * Renders one alarm as a full-size, centered dialog body in Jetpack Compose. The top is a
 * scrollable area with an icon, a title, the alarm info, an optional secondary message, the time
 * and a "show all" chip. Below it sits either a row of action buttons or a short italic note. The
 * caller supplies padding, title size and icon size directly, while isSmallScreen and isTablet
 * choose between hard-coded spacings and font sizes. The composable keeps no state of its own
 * beyond the remembered scroll position; the three callbacks are only passed on to click handlers.
 */
package com.elrevik.app.ui.components.alarms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrevik.app.models.AlarmToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless layout driven entirely by its arguments. totalAlarms only decides whether the chip
 * appears and what count it shows. Each of showSilenceButton and showDismissButton adds one
 * button, and when both are false the note replaces the button row.
 */
@Composable
private fun AlarmDialogCenteredContent(
    alarm: AlarmToast,
    totalAlarms: Int,
    isSmallScreen: Boolean,
    isTablet: Boolean,
    showSilenceButton: Boolean,
    showDismissButton: Boolean,
    paddingSize: Dp,
    titleSize: TextUnit,
    iconSize: TextUnit,
    onDismiss: () -> Unit,
    onSilence: () -> Unit,
    onShowAll: () -> Unit
) {
    // The scrollable box below takes weight(1f), so it gets all the height left after the button
    // section. The buttons therefore stay pinned at the bottom, and long alarm text scrolls inside
    // the box instead of pushing them off screen. Gaps are 6dp on small screens and 12dp
    // otherwise.
    Column(
        modifier = Modifier.fillMaxSize().padding(paddingSize),
        verticalArrangement = Arrangement.spacedBy(if (isSmallScreen) 6.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Zona central flexible y desplazable
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center
        ) {
            // Contenido central
            Column(
                verticalArrangement = Arrangement.spacedBy(if (isSmallScreen) 6.dp else 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icono grande
                Text(
                    text = "🚨",
                    fontSize = iconSize,
                    modifier = Modifier.padding(bottom = 4.dp)
                )

                // Título principal
                Text(
                    text = "¡NECESITA ASISTENCIA!",
                    fontSize = titleSize,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFD32F2F),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 4.dp)
                )

                // Info de la alarma
                Text(
                    text = alarm.info,
                    fontSize = when {
                        // The when checks isSmallScreen first, so a device flagged as both small
                        // and tablet gets 18.sp, not 24.sp.
                        isSmallScreen -> 18.sp
                        isTablet -> 24.sp
                        else -> 22.sp
                    },
                    color = Color(0xFF333333),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(vertical = 6.dp)
                        .fillMaxWidth(0.95f),
                    lineHeight = when {
                        // Each line height is the matching font size plus 6sp: 18→24, 24→30 and
                        // 22→28. This keeps wrapped alarm text evenly spaced at every size, with
                        // the same small-screen precedence as the font size.
                        isSmallScreen -> 24.sp
                        isTablet -> 30.sp
                        else -> 28.sp
                    },
                    // Forzar que no se corte el texto
                    overflow = TextOverflow.Visible,
                    softWrap = true
                )

                // Mensaje original si es diferente
                if (alarm.message.isNotEmpty() && alarm.message != alarm.info) {
                    // Shown only when message is non-empty and differs from info, so identical
                    // text is never printed twice. If info is empty but message is not, the
                    // message still appears here.
                    Row(
                        modifier = Modifier.fillMaxWidth(0.95f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The icon stays 14dp on every screen size; only the message text beside
                        // it changes size.
                        Icon(
                            Icons.Default.Info,
                            contentDescription = "Info",
                            tint = Color.Gray,
                            modifier = Modifier.size(14.dp)
                        )

                        // Fixed 4dp gap between the icon and the message, independent of screen
                        // size.
                        Spacer(modifier = Modifier.width(4.dp))

                        // weight(1f) gives the text whatever row width remains after the icon and
                        // spacer. Long messages then wrap inside that width instead of overflowing
                        // the row.
                        Text(
                            text = alarm.message,
                            fontSize = if (isSmallScreen) 14.sp else 16.sp,
                            color = Color.Gray,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // Hora
                val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                // Date(long) reads timestamp as milliseconds since the epoch, and the formatter
                // uses the device's default time zone with a 24-hour clock. For example, 3_723_000
                // in a UTC zone formats as "01:02:03".
                val timeString = timeFormatter.format(Date(alarm.timestamp))
                // Precedence matches the other sizes: small gives 14sp, tablet gives 18sp,
                // anything else gives 16sp.
                Text(
                    text = "Hora: $timeString",
                    fontSize = if (isSmallScreen) 14.sp else if (isTablet) 18.sp else 16.sp,
                    color = Color(0xFF666666),
                    modifier = Modifier.padding(top = 2.dp)
                )

                // Botón "Ver todas" si hay más de una alarma
                if (totalAlarms > 1) {
                    // The chip is a Surface made tappable with clickable, so the whole rounded
                    // orange area calls onShowAll. Because padding comes before clickable in the
                    // chain, the 4dp top gap sits outside the tap target.
                    Surface(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clickable { onShowAll() },
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFF9800)
                    ) {
                        // Inner padding and spacing shrink on small screens so the chip stays
                        // compact under the time line.
                        Row(
                            modifier = Modifier.padding(
                                horizontal = if (isSmallScreen) 5.dp else 8.dp,
                                vertical = if (isSmallScreen) 3.dp else 5.dp
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 2.dp else 5.dp)
                        ) {
                            // The emoji tracks the label size: 10sp on small screens, 12sp
                            // otherwise.
                            Text(
                                text = "📋",
                                fontSize = if (isSmallScreen) 10.sp else 12.sp
                            )
                            // The count is totalAlarms itself. With 3 alarms the label reads "Ver
                            // todas (3)"; with 0 or 1 the whole chip is omitted.
                            Text(
                                text = "Ver todas (${totalAlarms})",
                                color = Color.White,
                                fontSize = if (isSmallScreen) 10.sp else 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // Sección de botones
        if (showSilenceButton || showDismissButton) {
            // The row renders when at least one flag is set. Each button uses weight(1f), so two
            // buttons split the width evenly and a single button fills the whole row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 6.dp else 12.dp),
                verticalAlignment = Alignment.Top  // Alinear botones arriba para texto multilínea
            ) {
                // The silence button is wired to onSilence and drawn in purple.
                if (showSilenceButton) {
                    // Horizontal contentPadding is 0dp so the multi-line description can use the
                    // button's full width. Only the vertical padding changes with screen size: 6dp
                    // small, 10dp otherwise.
                    Button(
                        onClick = onSilence,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFF764BA2)
                        ),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(
                            horizontal = 0.dp,
                            vertical = if (isSmallScreen) 6.dp else 10.dp
                        )
                    ) {
                        // The label and its optional description are stacked and centered inside
                        // the button.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Small screens show only the symbol, at the larger 18sp so it stays
                            // legible; other screens show symbol plus word at 16sp.
                            Text(
                                text = if (isSmallScreen) "ⓘ" else "ⓘ SILENCIAR",
                                fontSize = if (isSmallScreen) 18.sp else 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                            // The description appears only on non-small screens. Its explicit \n
                            // breaks fix the line layout, and the 9sp font with 11sp line height
                            // keeps several lines short enough to fit inside the button.
                            if (!isSmallScreen) {
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    text = "Permite la rotación DEL\nTOTEM y la cancelación DE ALARMA\nPULSANDO UN BOTÓN (PROXIMO A\nIMPLEMENTAR).",
                                    color = Color.White,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 11.sp,
                                    modifier = Modifier.padding(horizontal = 2.dp)
                                )
                            }
                        }
                    }
                }

                if (showDismissButton) {
                    // Same structure as the silence button, differing only in its teal color, the
                    // onDismiss callback and its labels.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFF0097A7)
                        ),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(
                            horizontal = 0.dp,
                            vertical = if (isSmallScreen) 6.dp else 10.dp
                        )
                    ) {
                        // Same centered column as the silence button, so both buttons line up when
                        // shown together.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Same small-screen rule as the silence label: symbol only at 18sp on
                            // small screens, symbol plus word at 16sp elsewhere.
                            Text(
                                text = if (isSmallScreen) "❌" else "❌ OCULTAR",
                                fontSize = if (isSmallScreen) 18.sp else 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                            // The description appears only off small screens, with the same
                            // 9sp/11sp compact sizing as the silence button's text.
                            if (!isSmallScreen) {
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    text = "Permite la cancelación DE ALARMA\nPULSANDO UN BOTÓN PREVIAMENTE\nCONFIGURADO.",
                                    color = Color.White,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 11.sp,
                                    modifier = Modifier.padding(horizontal = 2.dp)
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Mensaje informativo cuando no hay botones
            Text(
                text = "Esta alarma permanecerá activa hasta ser desactivada por el administrador",
                fontSize = if (isSmallScreen) 10.sp else 12.sp,
                color = Color(0xFF999999),
                textAlign = TextAlign.Center,
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 4.dp)
            )
        }
    }
}
