package app.hub.model

import com.google.gson.JsonObject

// ── Models ────────────────────────────────────────────────────────────────────

public data class HubEvent(
    public val type: String,
    public val payload: JsonObject?,
    public val seq: Long? = null,
)
