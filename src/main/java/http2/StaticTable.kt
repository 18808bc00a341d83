/*
 * Builds the HPACK static table from a flat list of alternating names and values, and a lookup
 * from each header name to its lowest position in that table.
 */
package http2

import okio.ByteString.Companion.encodeUtf8

/** The HPACK static table, RFC 7541 Appendix A; [entries] is 0-based (wire index 1 is entries[0]). */
object StaticTable {
    /**
     * chunked(2) pairs the 122 strings into 61 HeaderEntry objects. For example, wire index 2 is
     * entries[1], ":method" with "GET". Because indexByName walks the indices in reverse, the
     * lowest index is written last and wins, so ":method" maps to 1, not 2.
     */
    val entries = listOf(
        ":authority", "", ":method", "GET", ":method", "POST", ":path", "/", ":path", "/index.html",
        ":scheme", "http", ":scheme", "https", ":status", "200", ":status", "204", ":status", "206",
        ":status", "304", ":status", "400", ":status", "404", ":status", "500", "accept-charset", "",
        "accept-encoding", "gzip, deflate", "accept-language", "", "accept-ranges", "", "accept", "",
        "access-control-allow-origin", "", "age", "", "allow", "", "authorization", "", "cache-control", "",
        "content-disposition", "", "content-encoding", "", "content-language", "", "content-length", "",
        "content-location", "", "content-range", "", "content-type", "", "cookie", "", "date", "", "etag", "",
        "expect", "", "expires", "", "from", "", "host", "", "if-match", "", "if-modified-since", "",
        "if-none-match", "", "if-range", "", "if-unmodified-since", "", "last-modified", "", "link", "",
        "location", "", "max-forwards", "", "proxy-authenticate", "", "proxy-authorization", "", "range", "",
        "referer", "", "refresh", "", "retry-after", "", "server", "", "set-cookie", "",
        "strict-transport-security", "", "transfer-encoding", "", "user-agent", "", "vary", "", "via", "",
        "www-authenticate", "",
    ).chunked(2) { HeaderEntry(it[0].encodeUtf8(), it[1].encodeUtf8()) }.toTypedArray()

    /** Each name's first 0-based index in [entries]. */
    val indexByName = entries.indices.reversed().associateBy { entries[it].name }
}
