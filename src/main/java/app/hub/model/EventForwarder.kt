/*
 * Serves three callback roles from one class, choosing the behaviour by kind and reading its two
 * slots differently for each role. Kind 0 acts as a SignalR handler that turns a hub payload into
 * a HubEvent on the client's flow; other kinds passed to invoke(payload) treat first as an
 * analytics event time and the payload as the AnalyticsListener to notify with second. The
 * two-argument invoke and create pass fixed private media3 lambda names, with the slots as
 * arguments, to callPrivate. The secondary constructor builds kind 13 with its string in first and
 * the parameters in second, the layout that create's else branch reads.
 */
package app.hub.model

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.core.callPrivate
import com.google.gson.JsonObject
import com.microsoft.signalr.Action1

public class EventForwarder(
    public val kind: Int,
    public val first: Any?,
    public val second: Any?,
) : Action1<Any>, ListenerSet.IterationFinishedEvent<Any> {

    public constructor(parameters: DefaultTrackSelector.Parameters, value: String) : this(13, value, parameters)

    // ===== Action1 (hub event forwarder) / analytics events (not a ListenerSet.Event: media3's
    // non-null listener parameter would refuse the hub's null payloads) =====
    @Suppress("UNCHECKED_CAST")
    override fun invoke(payload: Any?) {
        if (kind == 0) {
            val name = first as String
            val client = second as PlayerHubClient
            try {
                // Example: a null payload gives a HubEvent with a null payload and a JsonObject
                // passes through, while anything else is converted through the shared Gson;
                // asJsonObject throws when it does not serialize to a JSON object, and that event
                // is then logged as a parse failure and dropped.
                val json: JsonObject? = when (payload) {
                    null -> null
                    is JsonObject -> payload
                    else -> PlayerHubClient.gson.toJsonTree(payload).asJsonObject
                }
                android.util.Log.i("PlayerHubClient", "${name} received")
                // tryEmit never suspends; when subscribers exist and all 64 extra buffer slots are
                // full it returns false and the event is lost.
                client.events.tryEmit(HubEvent(name, json))
            } catch (e: Throwable) {
                android.util.Log.w("PlayerHubClient", "${name} parse failed: ${e.message}")
            }
            // Returning here keeps kind 0 away from the event-time and listener casts below.
            return
        }
        val eventTime = first as AnalyticsListener.EventTime
        val listener = payload as AnalyticsListener
        when (kind) {
            1 -> listener.onPlaybackParametersChanged(eventTime, second as PlaybackParameters)
            2 -> listener.onAvailableCommandsChanged(eventTime, second as Player.Commands)
            4 -> listener.onAudioAttributesChanged(eventTime, second as AudioAttributes)
            5 -> listener.onMetadata(eventTime, second as Metadata)
            6 -> listener.onTracksChanged(eventTime, second as Tracks)
            // Kind 7 uses the cue-list overload of onCues and kind 10 the CueGroup overload.
            7 -> listener.onCues(eventTime, second as List<Nothing>)
            8 -> listener.onDeviceInfoChanged(eventTime, second as DeviceInfo)
            9 -> listener.onVideoSizeChanged(eventTime, second as VideoSize)
            10 -> listener.onCues(eventTime, second as CueGroup)
            else -> listener.onTrackSelectionParametersChanged(eventTime, second as TrackSelectionParameters)
        }
    }

    // ===== ListenerSet.IterationFinishedEvent =====
    override fun invoke(listener: Any, flags: FlagSet) {
        // Always treats first and second as collector and player, whatever kind is.
        // media3 1.4.1 keeps this event (onEvents with the collector's event times) private.
        DefaultAnalyticsCollector::class.java.callPrivate(
            "lambda\$setPlayer\$1", first as DefaultAnalyticsCollector,
            second as Player, listener as AnalyticsListener,
            flags,
        )
    }

    // ===== DefaultTrackSelector.TrackInfo.Factory (package-private in media3 1.4.1, as are the
    // track-info lists it builds) =====
    @Suppress("UNCHECKED_CAST")
    fun create(i: Int, group: TrackGroup, trackIndices: IntArray): List<Nothing> {
        // Kind 12 reads first as the parameters and second as an IntArray; every other kind reads
        // the slots the other way round, with the parameters in second and a String in first.
        return when (kind) {
            12 -> DefaultTrackSelector::class.java.callPrivate(
                "lambda\$selectVideoTrack\$1", null, first as DefaultTrackSelector.Parameters, second as IntArray, i, group, trackIndices
            )
            else -> DefaultTrackSelector::class.java.callPrivate(
                "lambda\$selectTextTrack\$3", null, second as DefaultTrackSelector.Parameters, first as String, i, group, trackIndices
            )
        } as List<Nothing>
    }
}
