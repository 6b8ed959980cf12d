/*
 * Draws the icon button that opens and closes the sidebar menu by flipping the caller's
 * showSidebarMenu state.
 */
package com.elrevik.app.ui.screens

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun MainScreenIconButtonContent(
    showSidebarMenu: MutableState<Boolean>,
) {
    IconButton(
        onClick = remember {
            {
                // Reads the current value when clicked and writes its opposite, so a false state
                // becomes true and the next tap sets it back to false.
                setShowSidebarMenu(
                    showSidebarMenu, value = !getShowSidebarMenu(showSidebarMenu)
                )
            }
        },
        content = ComposableSingletonsMainScreen.moreOptionsIcon,
    )
}
