/*
 * Encodes header lists with HeaderWriter, checks the exact hex, then decodes the same bytes by
 * hand with HeaderReader's low-level members, which pins how the reader lays out its dynamic
 * table. Both tables carry over between roundTrip calls, so the blocks depend on their order.
 * Settings.merge is tested separately.
 */
package http2

import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Test

class HpackTest {
    /**
     * The writer appends to the same buffer the reader drains. Each roundTrip reads it empty, so
     * the next snapshot holds only the new block.
     */
    private val out = Buffer()
    private val writer = HeaderWriter(out)
    private val reader = HeaderReader(out)

    /**
     * An odd number of strings leaves a one-item last chunk, and it[1] then throws.
     */
    private fun headers(vararg nv: String) = ArrayList(nv.toList().chunked(2) { HeaderEntry(it[0].encodeUtf8(), it[1].encodeUtf8()) })

    /** Writes [block] and checks its bytes, then decodes them with HeaderReader's primitives. */
    private fun roundTrip(block: ArrayList<HeaderEntry>, hex: String) {
        writer.writeHeaders(block)
        assertEquals(hex, out.snapshot().hex())
        val read = ArrayList<HeaderEntry>()
        while (!reader.source.exhausted()) {
            val b = reader.source.readByte().toInt() and 0xff
            when {
                b and 0x80 != 0 -> { // indexed field
                    // The index is a 7-bit prefix integer counted from 1, so 1 becomes 0.
                    val i = reader.readVarInt(b, 0x7f) - 1
                    val n = StaticTable.entries.size
                    // Dynamic entries fill the array from its end, so slot nextFreeSlot + 1 is the
                    // newest. An i equal to n picks the latest insertion, and n + 1 picks the one
                    // before it.
                    val entry = if (i < n) StaticTable.entries[i] else reader.dynamicTable[reader.nextFreeSlot + 1 + i - n]!!
                    assertEquals(entry.name, reader.getHeader(i))
                    read += entry
                }
                b and 0xe0 == 0x20 -> { // table size update
                    reader.maxDynamicTableByteCount = reader.readVarInt(b, 0x1f)
                    reader.evict(reader.dynamicTableByteCount - reader.maxDynamicTableByteCount)
                }
                else -> { // literal, with incremental indexing (01) or without (0000)
                    val indexed = b and 0xc0 == 0x40
                    // A literal with incremental indexing uses a 6-bit prefix, and otherwise a
                    // 4-bit one. Name index 0 means a literal name string follows.
                    val nameIndex = reader.readVarInt(b, if (indexed) 0x3f else 0x0f)
                    val name = if (nameIndex == 0) reader.readByteString() else reader.getHeader(nameIndex - 1)
                    read += HeaderEntry(name, reader.readByteString()).also { if (indexed) reader.insertEntry(it) }
                }
            }
        }
        assertEquals(block, read)
    }

    @Test
    fun headerListsReadBackThroughTheReader() {
        // RFC 7541 C.4: static and dynamic indexes, literals with indexed and new names, Huffman strings.
        roundTrip(headers(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com"),
            "828684418cf1e3c2e5f23a6ba0ab90f4ff")
        roundTrip(headers(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com",
            "cache-control", "no-cache"), "828684be5886a8eb10649cbf")
        roundTrip(headers(":method", "GET", ":scheme", "https", ":path", "/index.html", ":authority", "www.example.com",
            "custom-key", "custom-value"), "828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf")
        // Other pseudo-headers go without indexing; a string Huffman cannot shorten stays literal.
        roundTrip(headers(":path", "/x"), "04022f78")

        // Shrinking to 60 then 110 evicts the two oldest entries; the new 65-byte entry then
        // evicts custom-key.
        writer.smallestTableSizeSetting = 60
        writer.maxDynamicTableByteCount = 110
        writer.emitTableSizeUpdate = true
        // Cuts the writer's table to 60 bytes now, as the reader does when it decodes the first
        // size update. custom-key, at 10 + 12 + 32 = 54 bytes, is the only entry that fits.
        writer.evict(writer.dynamicTableByteCount - 60)
        // This entry takes 3 + 30 + 32 = 65 bytes. With custom-key's 54 that makes 119, which is
        // over 110.
        val big = "v".repeat(30)
        roundTrip(headers("custom-key", "custom-value", "big", big),
            "3f1d3f4fbe4003626967" + "9b" + "efdfbf7efdfbf7".repeat(3) + "efdfbf7efdff")
        assertEquals(1, reader.headerCount)
        assertEquals(writer.dynamicTableByteCount, reader.dynamicTableByteCount)
        // getHeader(n), the first dynamic index, names the newest entry.
        assertEquals("big".encodeUtf8(), reader.getHeader(StaticTable.entries.size))
    }

    @Test
    fun mergeOverwritesOnlyTheSettingsPresent() {
        val settings = Settings().apply { this[1] = 4096; this[7] = 100 }
        // Afterwards id 1 keeps 4096, id 4 gains 1, id 7 becomes 200, and id 12 does not show in
        // the mask.
        settings.merge(Settings().apply { this[7] = 200; this[4] = 1; this[12] = 5 })
        assertEquals(listOf(4096, 1, 200), listOf(settings.values[1], settings.values[4], settings.values[7]))
        assertEquals((1 shl 1) or (1 shl 4) or (1 shl 7), settings.mask)
        // initialWindowSize() reads id 7, or gives 65535 when it is unset.
        assertEquals(200, settings.initialWindowSize())
        assertEquals(65535, Settings().initialWindowSize())
    }
}
