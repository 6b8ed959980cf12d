package com.elrevik.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recompose callback: calls the composable again with the arguments it captured.
class MainScreenComposableLambda(
    val vector: ImageVector,
    val label: String,
    val onClick: Function0<Unit>,
    val color: Long,
    val color2: Long,
    val color3: Long,
    val changed: Int,
    val flags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only force comes from the runtime; every other argument is replayed from the values captured
     * at construction, so each recomposition receives the same inputs.
     */
    override fun invoke(composer: Composer, force: Int) {
        mainScreenLambda(
            vector = vector,
            label = label,
            onClick = onClick,
            color = color,
            color2 = color2,
            color3 = color3,
            changed = changed,
            flags = flags,
            composer = composer,
            force = force,
        )
    }
}
