package http2

import okio.Buffer
import okio.ByteString
import okio.Source
import okio.buffer
import java.io.EOFException
import java.io.IOException

/** Decodes header blocks read from [source]. */
class HeaderReader(source: Source) {

    /**
     * Records every inserted entry, including ones too large to enter the table.
     */
    val headerList = ArrayList<HeaderEntry>()

    val source = source.buffer()

    /** Entries are stored in ascending order, so the first table entry has the largest index. */
    var dynamicTable = arrayOfNulls<HeaderEntry>(8)
    /**
     * The table fills from the end toward index 0: the newest entry is at nextFreeSlot + 1, the
     * oldest at the last slot.
     */
    var nextFreeSlot = dynamicTable.size - 1
    var headerCount = 0
    var dynamicTableByteCount = 0
    var maxDynamicTableByteCount = 4096

    /** Evict headers from the dynamic table until [bytesToEvict] have been freed. */
    fun evict(bytesToEvict: Int): Int {
        var bytesToRecover = bytesToEvict

        var entriesToEvict = 0
        if (bytesToRecover > 0) {
            // determine how many headers need to be evicted.
            for (j in dynamicTable.size - 1 downTo nextFreeSlot) {
                if (bytesToRecover <= 0) break
                bytesToRecover -= dynamicTable[j]!!.size
                dynamicTableByteCount -= dynamicTable[j]!!.size
                headerCount--
                entriesToEvict++
            }

            // Shifts the surviving newer entries up so they stay packed against the end of the
            // array.
            System.arraycopy(
                    dynamicTable,
                    nextFreeSlot + 1,
                    dynamicTable,
                    nextFreeSlot + 1 + entriesToEvict,
                    headerCount
            )
            nextFreeSlot += entriesToEvict
        }
        return entriesToEvict
    }

    fun insertEntry(entry: HeaderEntry) {
        headerList.add(entry)
        val delta = entry.size
        // if the new or replacement header is too big, drop all entries.
        if (delta > maxDynamicTableByteCount) {
            dynamicTable.fill(null)
            nextFreeSlot = dynamicTable.size - 1
            headerCount = 0
            dynamicTableByteCount = 0
            return
        }

        // Evict headers from the table in order to make room for the new entry.
        evict(dynamicTableByteCount + delta - maxDynamicTableByteCount)
        // Old entries move to the upper half, so positions counted from the end hold. Growing from
        // 8 to 16 puts them in 8..15 and nextFreeSlot at 7.
        if (headerCount + 1 > dynamicTable.size) { // Need to grow the dynamic table.
            val doubled = arrayOfNulls<HeaderEntry>(dynamicTable.size * 2)
            System.arraycopy(dynamicTable, 0, doubled, dynamicTable.size, dynamicTable.size)
            nextFreeSlot = dynamicTable.size - 1
            dynamicTable = doubled
        }
        dynamicTable[nextFreeSlot--] = entry
        headerCount++
        dynamicTableByteCount += delta
    }

    @Throws(EOFException::class)
    fun readVarInt(firstByte: Int, prefixMask: Int): Int {
        val prefix = firstByte and prefixMask
        // With mask 0x1f, a first byte of 0x0a yields 10. A prefix equal to the mask means more
        // bytes follow.
        if (prefix < prefixMask) return prefix // This was a single byte value.

        // This is a multibyte value. Read 7 bits at a time.
        var result = prefixMask.toLong()
        var shift = 0
        while (true) {
            // Bytes 0x9a 0x0a after a full 0x1f prefix give 31 + 26 + (10 shl 7) = 1337. A shift
            // past 28 or a sum above Int.MAX_VALUE throws instead of overflowing.
            if (shift > 28) throw IOException("HPACK integer too large")
            val b = source.readByte().toInt() and 0xff
            result += (b and 0x7f).toLong() shl shift
            if (result > Int.MAX_VALUE) throw IOException("HPACK integer too large")
            if (b and 0x80 != 0) { // Continuation bit set.
                shift += 7
            } else {
                break
            }
        }
        return result.toInt()
    }

    /** Returns the name of the header at [index] in the static or dynamic table. */
    @Throws(IOException::class)
    fun getHeader(index: Int): ByteString {
        // The index is 0-based; error messages report it 1-based. Indices past the static table
        // count from the newest dynamic entry.
        return if (index >= 0 && index <= StaticTable.entries.size - 1) {
            StaticTable.entries[index].name
        } else {
            val dynamicTableIndex = nextFreeSlot + 1 + (index - StaticTable.entries.size)
            if (dynamicTableIndex < 0 || dynamicTableIndex > dynamicTable.size - 1) {
                throw IOException("Header index too large ${index + 1}")
            }
            (dynamicTable[dynamicTableIndex] ?: throw IOException("Header index too large ${index + 1}")).name
        }
    }

    @Throws(EOFException::class)
    fun readByteString(): ByteString {
        val firstByte = source.readByte().toInt() and 0xff

        // The high bit marks Huffman coding; the low 7 bits start the length.
        val huffmanDecode = firstByte and 0x80 == 0x80 // 1NNNNNNN
        val length = readVarInt(firstByte, 0x7f).toLong()

        if (!huffmanDecode) {
            return source.readByteString(length)
        }

        val decodeBuffer = Buffer()
        var node = Huffman.root
        var current = 0
        var bits = 0
        // length counts encoded input bytes, not decoded output. Only the low bits of current are
        // read, so bits shifted out of the Int do no harm.
        for (i in 0 until length) {
            val b = source.readByte().toInt() and 0xff
            current = (current shl 8) or b
            bits += 8
            // A leaf consumes only its code length, leaving the rest for the next symbol. An inner
            // node consumes all 8 bits.
            while (bits >= 8) {
                node = node.children!![(current ushr (bits - 8)) and 0xff]!!
                if (node.children == null) {
                    decodeBuffer.writeByte(node.symbol)
                    bits -= node.bitCount
                    node = Huffman.root
                } else {
                    bits -= 8
                }
            }
        }

        // Leftover bits are left-aligned for lookup. An inner node or a code longer than the bits
        // left ends decoding, so trailing padding is dropped.
        while (bits > 0) {
            val lookup = (current shl (8 - bits)) and 0xff
            node = node.children!![lookup]!!
            if (node.children != null || node.bitCount > bits) break
            decodeBuffer.writeByte(node.symbol)
            bits -= node.bitCount
            node = Huffman.root
        }

        return decodeBuffer.readByteString(decodeBuffer.size)
    }
}
