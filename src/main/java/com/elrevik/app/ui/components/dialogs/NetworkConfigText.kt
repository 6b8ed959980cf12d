/*
 * Shows the given text in body2 style, dark red, with 12 dp padding on every side.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NetworkConfigText(text: String) {
    // The colour is ARGB with alpha FF, so the text is fully opaque.
    Text(
        text = text,
        modifier = Modifier.padding(12.dp),
        color = Color(0xFFC62828),
        style = MaterialTheme.typography.body2
    )
}
