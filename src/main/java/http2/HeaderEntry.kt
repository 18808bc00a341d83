package http2

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

/** One HPACK header field; [size] is its RFC 7541 4.1 table size (32 octets of overhead). */
data class HeaderEntry(val name: ByteString, val value: ByteString) {
    val size = 32 + name.size + value.size

    companion object {
        /** Pseudo-header names start with this; the writer sends them without indexing. */
        val PSEUDO_PREFIX = ":".encodeUtf8()

        /** The one pseudo-header the writer still indexes. */
        val EXCLUDED_NAME = ":authority".encodeUtf8()
    }
}
