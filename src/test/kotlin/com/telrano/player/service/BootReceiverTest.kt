/*
 * Tests BootReceiver through real broadcasts, running the main looper after each. On boot it must
 * start WatchdogService, launch NativePlayerActivity in a new task and, as device owner, make the
 * player the persistent preferred activity; other actions start nothing. When the launch fails, it
 * must schedule a retry alarm that launches the player later.
 */
package com.telrano.player.service

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import com.telrano.player.nativeplayer.NativePlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val player = ComponentName(app, NativePlayerActivity::class.java)

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsWatchdogAndPlayerAndSetsLauncherAsDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Device owner status is what lets the receiver set a persistent preferred activity.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(player, launch.component)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val components = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), components, app.packageName)
        assertEquals(listOf(player), components)
    }

    @Test
    fun otherActionsDoNothing() {
        // Addressed to BootReceiver by component, so the receiver gets the intent and must ignore
        // it because of its action.
        broadcast(Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedLaunchSchedulesRetryThatLaunchesLater() {
        // With activity checking on and the player removed, starting the player throws, which is
        // the failed launch this case needs.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).removeActivity(player)
        // The quick-boot power-on action must count as a boot too.
        broadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertNull(shadowOf(app).nextStartedActivity)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        val retry = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type)
        // The retry is due 5 s from now on the elapsed-realtime clock and wakes the device.
        assertEquals(SystemClock.elapsedRealtime() + 5_000, retry.triggerAtTime)

        // With checking off again, the retried launch can succeed.
        shadowOf(app).checkActivities(false)
        alarms.fireAlarm(retry)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(player, shadowOf(app).nextStartedActivity.component)
    }
}
