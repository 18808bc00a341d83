// Part of the STAND-IN for the Telrano backend server (see Backend.kt).
package com.telrano.backend

import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

/** Device-log batches received, in order. */
val Backend.logBatches: MutableList<JsonObject> by lazyState { CopyOnWriteArrayList() }

/** /api/v1/devices/logs/bulk: keeps each batch sent with an issued token; GET /admin/logs shows them. */
internal fun Backend.deviceLogRoutes() {
    route("POST", "/api/v1/devices/logs/bulk") { call ->
        if (call.screenFor(this) == null) return@route Backend.status(401)
        logBatches += call.json()
        Backend.json(mapOf("accepted" to call.json().getAsJsonArray("entries").size()))
    }
    route("GET", "/admin/logs") { Backend.json(logBatches) }
}
