package com.telrano.player.service

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Minimal DeviceAdminReceiver for kiosk mode; it only logs when the device
 * admin is enabled or disabled.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver() {
    /**
     * Both callbacks call super first and then only log; no policy is applied here.
     */
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i("KioskDeviceAdmin", "Device admin enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.i("KioskDeviceAdmin", "Device admin disabled")
    }
}
