package com.elrevik.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.elrevik.app.host.DeviceHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstRunShowsMonitorIdSetup() {
        val host = DeviceHost(compose).start()
        assertTrue(host.screen().joinToString("\n"), host.shows("ID del Monitor"))
    }
}
