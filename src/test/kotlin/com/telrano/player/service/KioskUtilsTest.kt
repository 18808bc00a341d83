/*
 * Checks that KioskUtils.startLockTaskMode, run while the app is device owner, puts the app's
 * package on the lock-task list and starts lock task on the activity, so the system reports LOCKED
 * mode rather than the pinned mode a person has to confirm.
 */
package com.telrano.player.service

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import app.kiosk.KioskUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskUtilsTest {
    @Test
    fun lockTaskAsDeviceOwnerAllowsThePackageSilently() {
        val app = RuntimeEnvironment.getApplication()
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Only a device owner may set lock-task packages, so this must come before the call.
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        KioskUtils.startLockTaskMode(activity)
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(shadowOf(activity).isLockTask)
        val am = app.getSystemService(ActivityManager::class.java)!!
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }
}
