package com.amazon.device.messaging

import android.app.IntentService
import android.content.Intent

/**
 * STAND-IN for Amazon Device Messaging's handler base class (the ADM SDK is not served anywhere
 * reachable). Like the SDK's, it is an IntentService that hands each delivered intent to the
 * matching callback: a message, or a registration result carrying a registration id, an error or
 * an unregistered id.
 */
@Suppress("DEPRECATION")
abstract class ADMMessageHandlerBase(name: String) : IntentService(name) {
    protected abstract fun onMessage(intent: Intent)
    protected abstract fun onRegistered(registrationId: String)
    protected abstract fun onRegistrationError(errorId: String)
    protected abstract fun onUnregistered(registrationId: String)

    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            ACTION_RECEIVE -> onMessage(intent)
            ACTION_REGISTRATION -> {
                intent.getStringExtra(EXTRA_ERROR)?.let { return onRegistrationError(it) }
                intent.getStringExtra(EXTRA_UNREGISTERED)?.let { return onUnregistered(it) }
                intent.getStringExtra(EXTRA_REGISTRATION_ID)?.let { onRegistered(it) }
            }
        }
    }

    companion object {
        const val ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE"
        const val ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION"
        const val EXTRA_REGISTRATION_ID = "registration_id"
        const val EXTRA_ERROR = "error"
        const val EXTRA_UNREGISTERED = "unregistered"
    }
}
