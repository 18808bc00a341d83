package com.telrano.player

import android.os.Looper
import com.telrano.backend.Backend
import com.telrano.host.FakeAndroidKeyStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the backend stand-in (with the device's keystore stand-in) for one test. */
fun startBackend(): Backend {
    FakeAndroidKeyStore.install()
    return Backend().start()
}

/** Runs the main looper in 100 ms steps of device time until [condition] holds, for up to [seconds] of it. */
fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
    repeat(seconds * 10) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    if (!condition()) fail("condition not met within $seconds s")
}
