/*
 * Tests how WatchdogService relaunches the player: on screen wake, through restartPlayer with a
 * budget of five launches before a 60 s backoff, and from a liveness loop that watches the
 * player's heartbeat time. The pause flag and last heartbeat are static, so @Before resets them
 * for each test. Relaunches are counted by draining the application's started activities, each of
 * which must target the player and carry watchdog_restart.
 */
package com.telrano.player.service

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.telrano.player.nativeplayer.NativePlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built, created and started once per test instance, so every test begins with the service in
     * the foreground.
     */
    private val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()

    /** The player is not in front (NativePlayerActivity pauses the watchdog while it is) but its heartbeat runs. */
    @Before fun playerNotInFront() {
        WatchdogService.paused = false
        WatchdogService.lastHeartbeatMs = SystemClock.elapsedRealtime()
    }

    /**
     * Idles the looper first so posted launches happen, then pops every started activity and
     * counts them.
     */
    private fun playerLaunches(): Int {
        shadowOf(Looper.getMainLooper()).idle()
        var n = 0
        while (shadowOf(app).nextStartedActivity?.also {
                assertEquals(NativePlayerActivity::class.java.name, it.component!!.className)
                assertTrue(it.getBooleanExtra("watchdog_restart", false))
            } != null) n++
        return n
    }

    @Test
    fun runsInForegroundWithWakeLockAndScreenWakeBringsPlayerForward() {
        assertEquals("telrano_watchdog", shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(1, playerLaunches())
    }

    @Test
    fun restartsAreLimitedToFivePerWindowThenBackOff() {
        // Six calls: five launch, and the sixth is refused and starts the backoff.
        repeat(6) { WatchdogService.restartPlayer(service) }
        assertEquals(5, playerLaunches())
        assertTrue(ShadowLog.getLogsForTag("WatchdogService").any { "backing off 60s" in it.msg })
        // During the backoff restartPlayer launches nothing.
        WatchdogService.restartPlayer(service)
        assertEquals(0, playerLaunches())
        // A screen wake clears the window: it always brings the player forward.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(1, playerLaunches())
        // The backoff ending reopens the budget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        repeat(5) { WatchdogService.restartPlayer(service) }
        assertEquals(5, playerLaunches())
        service.onDestroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun livenessLoopRelaunchesAPlayerWhoseHeartbeatStopped() {
        service.onStartCommand(null, 0, 2)
        // Polls after 50 s, then every 30 s: the heartbeat is 50..170 s old, then 200 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(175))
        // At 175 s the last poll, at 170 s, found the heartbeat 170 s old and did nothing, so the
        // stale limit lies above 170 s and at or below 200 s, the age at the next poll.
        assertEquals(0, playerLaunches())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, playerLaunches())
    }
}
