/*
 * Builds a full-screen list of alarms: a header row on a red surface sits above a lazily laid-out
 * column of alarm rows. AllAlarmsDialogContent keeps its sizes, screen flag, alarm list and back
 * callback as constructor values. Calling the instance renders the screen. It passes those values
 * to AllAlarmsDialogSurfaceContent for the header and hands each alarm to AlarmListItem.
 * isSmallScreen picks tighter spacing in both the header and the list.
 */
package com.elrevik.app.ui.components.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.elrevik.app.models.AlarmToast

/**
 * Every field is a read-only val, so showing a different alarm list takes a new instance.
 */
internal class AllAlarmsDialogContent(
    private val paddingSize: Dp,
    private val isSmallScreen: Boolean,
    private val alarms: List<AlarmToast>,
    private val onBack: () -> Unit,
    private val iconSize: Dp,
    private val titleSize: TextUnit
) {
    /**
     * Declaring invoke as an operator lets callers write content() inside a composition, as if the
     * instance were a composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFD32F2F)
            ) {
                // The header receives the whole alarm list only to show its size in the title.
                AllAlarmsDialogSurfaceContent(
                    paddingSize = paddingSize,
                    onBack = onBack,
                    iconSize = iconSize,
                    alarms = alarms,
                    titleSize = titleSize,
                    isSmallScreen = isSmallScreen
                )
            }

            // Newest alarms first
            val alarmsContent = remember<LazyListScope.() -> Unit>(alarms, isSmallScreen) {
                {
                    // For alarms [A, B, C] the rows appear as C, B, A, so the last element is
                    // shown first. The enclosing lambda is remembered on alarms and isSmallScreen,
                    // so it is rebuilt only when one of them changes.
                    val alarmsList = alarms.reversed()
                    // No key is given, so rows are tracked by their position in the reversed list.
                    items(alarmsList) { alarm ->
                        AlarmListItem(
                            alarm = alarm,
                            isSmallScreen = isSmallScreen
                        )
                    }
                }
            }

            // Alarms list content
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingSize),
                verticalArrangement = Arrangement.spacedBy(if (isSmallScreen) 8.dp else 12.dp),
                content = alarmsContent
            )
        }
    }
}

/**
 * Header of the all-alarms list on its red surface: the back arrow ("Volver") and the title with
 * the number of alarms, in white.
 */
@Composable
internal fun AllAlarmsDialogSurfaceContent(
    paddingSize: Dp,
    onBack: () -> Unit,
    iconSize: Dp,
    alarms: List<AlarmToast>,
    titleSize: TextUnit,
    isSmallScreen: Boolean
) {
    // paddingSize pads all four sides here, the same inset the list below uses.
    Row(
        modifier = Modifier.fillMaxWidth().padding(paddingSize),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(iconSize)) {
            Icon(Icons.Default.ArrowBack, "Volver", tint = Color.White)
        }
        // This gap is 4.dp or 8.dp, half the list's row spacing of 8.dp or 12.dp.
        Spacer(Modifier.width(if (isSmallScreen) 4.dp else 8.dp))
        // With three alarms the title reads "TODAS LAS ALARMAS (3)".
        Text(
            text = "TODAS LAS ALARMAS (${alarms.size})",
            fontSize = titleSize,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
}
