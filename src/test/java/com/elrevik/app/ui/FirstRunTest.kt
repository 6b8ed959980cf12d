/*
 * Covers the first start, before a monitor ID exists. It checks how permissions are requested, how
 * being device owner skips the requests, and how the setup form refuses, trims and saves the ID
 * before the service starts. Setting host.allowPermissions to false leaves the permissions
 * ungranted, so the activity's own requests can be inspected.
 */
package com.elrevik.app.ui

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.elrevik.app.AppTest
import com.elrevik.app.MainActivity
import com.elrevik.app.mqtt.MqttService
import com.elrevik.app.receivers.DeviceAdminReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FirstRunTest : AppTest() {
    @Test
    fun permissionsAreAskedOneAtATimeAndDenialsExplained() {
        host.allowPermissions = false
        host.start()
        val activity = host.activity() as MainActivity
        // Answers the latest request as denied. It then checks that the request held only this
        // permission and that the toast explaining it was shown. The second call passes only if
        // location is asked for once notifications has been answered.
        fun deny(permission: String, toast: String) {
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(permission), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        deny(Manifest.permission.POST_NOTIFICATIONS, "Las notificaciones son necesarias para el funcionamiento de la app")
        deny(Manifest.permission.ACCESS_FINE_LOCATION, "El permiso de ubicación es necesario para configurar WiFi")
    }

    @Test
    fun deviceOwnerGrantsItsPermissionsWithoutAsking() {
        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // With the app as device owner before start, both permissions end up granted and no
        // request ever reaches the activity.
        shadowOf(dpm).setDeviceOwner(ComponentName(host.app, DeviceAdminReceiver::class.java))
        host.allowPermissions = false
        host.start()
        assertNull(shadowOf(host.activity()).lastRequestedPermission)
        for (permission in listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)) {
            assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(permission))
        }
    }

    @Test
    fun blankMonitorIdIsRefused() {
        host.start()
        // An ID of only spaces is refused with a toast. Nothing is stored, and the setup form
        // stays on screen.
        host.type("ID del Monitor", "   ")
        host.click("Guardar")
        assertEquals("Por favor ingrese un ID de monitor válido", ShadowToast.getTextOfLatestToast())
        assertNull(host.prefs.getString("monitor_id", null))
        assertTrue(host.shows("Configuración inicial"))
    }

    @Test
    fun monitorIdIsTrimmedSavedAndStartsTheService() {
        host.start()
        // Back on the setup form does not finish the activity, so setup cannot be left unanswered.
        host.back()
        assertTrue(host.shows("Configuración inicial"))
        assertFalse(host.activity()!!.isFinishing)
        // The padding checks that "A12" is saved trimmed before the service is registered.
        host.type("ID del Monitor", "  A12 ")
        host.click("Guardar")
        assertEquals("A12", host.prefs.getString("monitor_id", null))
        assertTrue(host.waitUntil(5.0) { host.services.containsKey(MqttService::class.java.name) })
        assertGone("Configuración inicial")
    }

    @Test
    fun offlineSetupOpensTheInternetDialog() {
        host.start()
        // The network is dropped, with the 2.5 s wait, before saving. Saving then opens the
        // internet dialog, and no service is started.
        host.network(false)
        host.wait(2.5)
        host.type("ID del Monitor", "A12")
        host.click("Guardar")
        assertShows("Configurar Internet")
        assertTrue(host.services.isEmpty())
    }
}
