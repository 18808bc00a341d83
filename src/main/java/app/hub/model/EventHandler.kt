package app.hub.model

import com.google.gson.JsonObject
import com.microsoft.signalr.Action1

/**
 * Player hub handlers: kind 0 takes an "event" message ({type, payload, seq}) and kind 1 an
 * "auth_error", which EventForwarder hands on; both reach the client's event stream as [HubEvent]s.
 */
class EventHandler(private val client: PlayerHubClient, private val kind: Int) : Action1<Any> {
    override fun invoke(message: Any?) {
        if (kind == 1) return EventForwarder(0, "auth_error", client).invoke(message)
        try {
            val json: JsonObject? = when (message) {
                null -> null
                is JsonObject -> message
                else -> PlayerHubClient.gson.toJsonTree(message).asJsonObject
            }
            client.events.tryEmit(HubEvent(
                json!!.get("type").asString,
                json.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject,
                json.get("seq")?.takeIf { !it.isJsonNull }?.asLong,
            ))
        } catch (e: Throwable) {
            android.util.Log.w("PlayerHubClient", "hub message dropped: ${e.message}")
        }
    }
}
