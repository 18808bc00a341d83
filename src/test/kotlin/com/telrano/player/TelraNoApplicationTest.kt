/*
 * Checks application start-up under Robolectric: onCreate must register the telrano_watchdog and
 * telrano_alerts notification channels, give DeviceLogger the configured server address without a
 * trailing slash, and write an Application.onCreate entry to the log file. The second case
 * installs its own default uncaught-exception handler before onCreate, then expects a crashing
 * thread to be logged as FATAL and still reach that earlier handler.
 */
package com.telrano.player

import android.app.NotificationManager
import app.logging.DeviceLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelraNoApplicationTest {
    /**
     * A getter, so each use fetches the application that Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesChannelsAndLogsBoot() {
        // The logger is set up once per process; Robolectric keeps the process across tests.
        DeviceLogger.initialized.set(false)
        app.onCreate()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("telrano_watchdog"))
        assertNotNull(manager.getNotificationChannel("telrano_alerts"))
        assertEquals(BuildConfig.SERVER_URL.trimEnd('/'), DeviceLogger.baseUrl)
        val log = DeviceLogger.getLogFile(app).readText()
        assertTrue(log.contains("\"message\":\"Application.onCreate\""))
    }

    @Test
    fun uncaughtExceptionIsLoggedAndHandedOn() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        DeviceLogger.initialized.set(false)
        app.onCreate()
        val error = IllegalStateException("boom in test")
        // join waits for the thread to die, so both handlers have run before the assertions read
        // the result and the log.
        Thread { throw error }.apply { start(); join() }
        assertEquals(error, handedOn)
        val log = DeviceLogger.getLogFile(app).readText()
        assertTrue(log.contains("\"level\":\"FATAL\"") && log.contains("boom in test"))
    }
}
