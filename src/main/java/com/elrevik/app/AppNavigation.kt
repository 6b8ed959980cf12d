package com.elrevik.app

import androidx.compose.runtime.Composable
import com.elrevik.app.ui.screens.MainScreen

/**
 * Root of MainActivity's content: the app has a single screen, which shows the monitor-ID setup,
 * the main layout or the offline view by itself.
 */
@Composable
fun AppNavigation() {
    MainScreen()
}
