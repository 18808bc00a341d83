package com.telrano.player

import android.os.Looper
import com.telrano.backend.Backend
import com.telrano.backend.pair
import com.telrano.player.nativeplayer.NativePlayerActivity
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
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

private val players = mutableListOf<ActivityController<NativePlayerActivity>>()

/** Launches the player; [stopPlayers] destroys it, so that its loops don't reach the next test's backend. */
fun launchPlayer(): ActivityController<NativePlayerActivity> =
    Robolectric.buildActivity(NativePlayerActivity::class.java).setup().also { players += it }

fun stopPlayers() {
    players.forEach { runCatching { it.pause().stop().destroy() } }
    players.clear()
}

/** Launches the player ([launched], kept by a test that destroys it) and pairs it through its pairing screen as a person would; returns it playing. */
fun Backend.pairedActivity(launched: ActivityController<NativePlayerActivity> = launchPlayer()): NativePlayerActivity {
    val activity = launched.get()
    waitUntil { Regex("[A-Z0-9]{3} [A-Z0-9]{3}").matches(activity.pairingCodeView.text) }
    assertNotNull(pair(activity.pairingCodeView.text.toString().replace(" ", "")))
    waitUntil { activity.engine.currentItem() != null }
    return activity
}
