/*
 * Holds every argument of one side button call, so the runtime can re-run that call later with
 * only a new composer and force value.
 */
package com.elrevik.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recompose callback: calls the composable again with the arguments it captured.
class SideButtonRestart(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
    val tint: Long,
    val color: Long,
    val backgroundColor: Long,
    val changed: Int,
    val flags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only composer and force change between calls. The icon, label, colors, onClick, changed and
     * flags stay as they were at construction, so every restart passes the same values.
     */
    override fun invoke(composer: Composer, force: Int) {
        restartSideButton(
            icon = icon,
            label = label,
            onClick = onClick,
            tint = tint,
            color = color,
            backgroundColor = backgroundColor,
            changed = changed,
            flags = flags,
            composer = composer,
            force = force,
        )
    }
}
