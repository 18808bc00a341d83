/*
 * Request body with a single status string, which Gson writes under the key "status".
 */
package com.telrano.player.nativeplayer.api

data class AckCommandRequest(
    val status: String,
)
