package com.elrevik.app.receivers

/**
 * Device admin of the app, named in the manifest with @xml/device_admin_policies. As device owner
 * (`dpm set-device-owner com.elrevik.app/.receivers.DeviceAdminReceiver`) it lets the app keep lock
 * task without confirmation, disable the keyguard and reboot.
 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
