/*
 * Checks that EventForwarder emits HubEvents on the client's stream for null and JSON-object
 * payloads, and drops any other payload.
 */
package app.hub.model

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventForwarderTest {
    @Test
    fun hubPayloadsBecomeHubEvents() = runBlocking {
        val client = PlayerHubClient("screen-1") { null }
        // An undispatched start subscribes before the first invoke, so no event is missed; take(2)
        // ends collection after two events.
        val events = async(start = CoroutineStart.UNDISPATCHED) { client.eventStream.take(2).toList() }
        val forwarder = EventForwarder(0, "livecast_start", client)
        forwarder.invoke(null) // a hub message without payload still arrives
        forwarder.invoke(listOf("not an object")) // dropped: not a JSON object
        // The map is converted to the JSON object {"viewer":"v1"}.
        forwarder.invoke(mapOf("viewer" to "v1"))
        val payload = JsonObject().apply { addProperty("viewer", "v1") }
        // Exactly two events arrive, one with a null payload and one from the map; the list
        // produced none.
        assertEquals(listOf(HubEvent("livecast_start", null), HubEvent("livecast_start", payload)), events.await())
    }
}
