package app.playlist

import com.telrano.player.nativeplayer.api.PlaylistItem
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Small mapping functions: byte to hex, IPv4 filter, active non-loopback
 * interface filter, interface addresses as a sequence, and a playlist item key.
 */
class ProbeMapper(private val mode: Int) : (Any?) -> Any? {
    /**
     * The mode picks the function. Input of the wrong type throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (mode) {
        // toByte keeps the low 8 bits and the byte prints unsigned, so 255 gives "ff" and 256
        // gives "00".
        0 -> ((p1 as Number).toByte()).let { "%02x".format(it) }
        1 -> p1 is Inet4Address
        2 -> (p1 as NetworkInterface).let { it.isUp && !it.isLoopback }
        3 -> (p1 as NetworkInterface).inetAddresses.let { it.asSequence() }
        else -> (p1 as PlaylistItem).let { "${it.libraryItemId}|${it.durationS}|${it.fitMode}|${it.mute}|${it.sha256}" }
    }

    companion object {
        val HEX_FORMAT = ProbeMapper(0)
        val IS_IPV4 = ProbeMapper(1)
        val IS_UP_NONLOOPBACK = ProbeMapper(2)
        val ADDRESSES = ProbeMapper(3)
        val PLAYLIST_KEY = ProbeMapper(4)
    }
}
