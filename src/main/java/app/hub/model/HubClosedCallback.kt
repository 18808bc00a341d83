package app.hub.model

import com.microsoft.signalr.OnClosedCallback

/**
 * Only logs the close; reconnecting is left to ReconnectLoop, which sees the state change through
 * waitWhileConnected.
 */
public class HubClosedCallback(public val client: PlayerHubClient) : OnClosedCallback {
    override fun invoke(error: Exception?) {
        android.util.Log.w("PlayerHubClient", "onClosed: ${error?.message}")
    }

}
