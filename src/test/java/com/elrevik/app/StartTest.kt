/*
 * With no monitor ID saved, launching shows the setup form.
 */
package com.elrevik.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstRunShowsMonitorIdSetup() {
        host.start()
        assertShows("ID del Monitor")
    }
}
