/*
 * Checks how remote commands reach the player: over the player hub, including after the backend
 * drops that connection, through an auth_error pushed on the hub, and through ADM messages handled
 * by AdmMessageHandler. Hub commands are tracked by the id sendCommand returns and by the
 * acknowledgement status on the screen record. ADM commands become app broadcasts that a running
 * player listens for.
 */
package com.telrano.player.nativeplayer

import android.content.Intent
import android.view.View
import com.google.gson.JsonObject
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.telrano.backend.dropHub
import com.telrano.backend.openSessions
import com.telrano.backend.screens
import com.telrano.backend.sendCommand
import com.telrano.player.firetv.AdmMessageHandler
import com.telrano.player.launchPlayer
import com.telrano.player.pairedActivity
import com.telrano.player.stopPlayers
import com.telrano.player.startBackend
import com.telrano.player.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    private val backend = startBackend()

    @After
    fun stop() {
        stopPlayers()
        backend.shutdown()
    }

    @Test
    fun hubReconnectsThenRunsAndAcknowledgesARefresh() {
        val activity = backend.pairedActivity()
        val screen = backend.screens.values.single()
        waitUntil { backend.openSessions("player", screen.uuid).isNotEmpty() }
        backend.dropHub("player")
        // After the drop the same wait must succeed again, which only a reconnect by the player
        // can satisfy.
        waitUntil { backend.openSessions("player", screen.uuid).isNotEmpty() }

        screen.items = screen.items.drop(1)
        val id = backend.sendCommand(screen, "refresh")
        waitUntil { screen.commandAcks[id] == "acknowledged" }
        // The refresh must have pulled the changed playlist, now three items, by the time it is
        // acknowledged.
        assertEquals(3, activity.engine.items.size)
        // Besides the backend's status, the player must have invoked "Ack" on the hub itself.
        waitUntil { backend.openSessions("player").any { s -> s.received.any { it.get("target").asString == "Ack" } } }

        // A command the player does not know is reported as failed rather than ignored.
        val unknown = backend.sendCommand(screen, "self_destruct")
        waitUntil { screen.commandAcks[unknown] == "failed" }
    }

    @Test
    fun authErrorMakesThePlayerAuthenticateAgain() {
        val activity = backend.pairedActivity()
        val screen = backend.screens.values.single()
        waitUntil { backend.openSessions("player", screen.uuid).isNotEmpty() }
        // Removing the token first means the player's attempt to authenticate again is refused, so
        // it ends on the pairing screen.
        backend.tokens.remove(screen.token)
        backend.openSessions("player").forEach { it.send("auth_error", JsonObject().apply { addProperty("reason", "revoked") }) }
        waitUntil { activity.pairingOverlay.visibility == View.VISIBLE }
        assertNull(activity.engine.currentItem())
    }

    @Test
    fun admCommandsBecomeBroadcastsAndRegistrationIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val handler = Robolectric.buildService(AdmMessageHandler::class.java).create().get()
        fun deliver(intent: Intent) {
            handler.onStartCommand(intent, 0, 1)
        }
        deliver(Intent(ADMMessageHandlerBase.ACTION_RECEIVE).putExtra("command", "refresh"))
        // Only the known command may become a broadcast; format_disk must produce none.
        deliver(Intent(ADMMessageHandlerBase.ACTION_RECEIVE).putExtra("command", "format_disk"))
        waitUntil(5) { shadowOf(app).broadcastIntents.isNotEmpty() }
        // The extra sleep gives a wrongly handled second command time to appear before the exact
        // list is compared.
        Thread.sleep(200)
        assertEquals(listOf("com.telrano.player.ACTION_REFRESH"), shadowOf(app).broadcastIntents.map { it.action })

        val prefs = app.getSharedPreferences("telrano_prefs", 0)
        deliver(Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"))
        waitUntil(5) { prefs.getString("adm_registration_id", null) == "reg-1" }
        // An "unregistered" extra must remove the stored registration id.
        deliver(Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).putExtra("unregistered", "reg-1"))
        waitUntil(5) { !prefs.contains("adm_registration_id") }

        // The running player receives them.
        launchPlayer()
        // Launching the player registers a receiver for the refresh action.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent("com.telrano.player.ACTION_REFRESH")).isNotEmpty())
    }
}
