package http2

import okio.Buffer
import okio.ByteString
import java.io.EOFException
import java.util.Arrays

/**
 * Encodes header blocks into [out].
 */
class HeaderWriter(val out: Buffer) {
    /**
     * Always true, so writeByteString uses Huffman whenever it is strictly shorter.
     */
    val useHuffman = true

    var maxDynamicTableByteCount = 4096

    /**
     * In the scenario where the dynamic table size changes multiple times between transmission of
     * header blocks, we need to keep track of the smallest value in that interval.
     */
    var smallestTableSizeSetting = Integer.MAX_VALUE
    var emitTableSizeUpdate = false

    /** Entries are stored in ascending order, so the first table entry has the largest index. */
    var dynamicTable = arrayOfNulls<HeaderEntry>(8)
    /**
     * Same layout as HeaderReader: newest entry at nextFreeSlot + 1, oldest at the last slot. The
     * name search in writeHeaders relies on every slot in that range being non-null.
     */
    var nextFreeSlot = dynamicTable.size - 1
    var headerCount = 0
    var dynamicTableByteCount = 0

    /** Evict headers from the dynamic table until [bytesToEvict] have been freed. */
    fun evict(bytesToEvict: Int) {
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

            // Packs the survivors against the end so the live range stays nextFreeSlot + 1 through
            // the last slot.
            System.arraycopy(
                    dynamicTable,
                    nextFreeSlot + 1,
                    dynamicTable,
                    nextFreeSlot + 1 + entriesToEvict,
                    headerCount
            )

            // Clear the slots that were vacated.
            Arrays.fill(dynamicTable, nextFreeSlot + 1, nextFreeSlot + 1 + entriesToEvict, null)
            nextFreeSlot += entriesToEvict
        }
    }

    fun insertEntry(entry: HeaderEntry) {
        val delta = entry.size
        // if the new or replacement header is too big, drop all entries.
        if (delta > maxDynamicTableByteCount) {
            // The oversized entry is not stored and every existing entry is dropped.
            dynamicTable.fill(null)
            nextFreeSlot = dynamicTable.size - 1
            headerCount = 0
            dynamicTableByteCount = 0
            return
        }

        // Evict headers from the table in order to make room for the new entry.
        evict(dynamicTableByteCount + delta - maxDynamicTableByteCount)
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

    fun writeVarInt(value: Int, prefixMask: Int, prefix: Int) {
        // 1337 with mask 0x1f writes prefix | 31, then 0x9a (26 with the continuation bit), then
        // 10.
        if (value < prefixMask) {
            out.writeByte(prefix or value) // Fits in a single byte.
            return
        }

        // Write the multibyte varint prefix.
        out.writeByte(prefix or prefixMask) // Fill the first byte as it is.
        var valueLeft = value - prefixMask
        // Emits 7 bits at a time, least significant first, with the high bit set on every byte but
        // the last.
        while (valueLeft >= 0x80) {
            // Fill 7 bits and decrease valueLeft by 7 bits.
            val bits = valueLeft and 0x7f
            valueLeft = valueLeft ushr 7
            out.writeByte(bits or 0x80)
        }
        // Fill the final bits from varInt.
        out.writeByte(valueLeft)
    }

    @Throws(EOFException::class)
    fun writeByteString(data: ByteString) {
        if (useHuffman) {
            // Length of the Huffman encoding in bits.
            var encodedBits = 0L
            for (i in 0 until data.size) {
                encodedBits += Huffman.codeLengths[data[i].toInt() and 0xff].toLong()
            }

            // Rounds bits up to whole bytes; 13 bits need 2. A tie keeps the literal form.
            if (((encodedBits + 7) shr 3).toInt() < data.size) {
                val huffman = Buffer()
                var accumulator = 0L
                var accumulatorBitCount = 0
                for (i in 0 until data.size) {
                    val symbol = data[i].toInt() and 0xff
                    val code = Huffman.codes[symbol]
                    val codeBitCount = Huffman.codeLengths[symbol].toInt()
                    accumulator = (accumulator shl codeBitCount) or code.toLong()
                    accumulatorBitCount += codeBitCount
                    while (accumulatorBitCount >= 8) {
                        accumulatorBitCount -= 8
                        huffman.writeByte((accumulator shr accumulatorBitCount).toInt())
                    }
                }
                // With 3 pending bits, those bits move to the top of the byte and 0x1f fills the
                // low five with ones.
                if (accumulatorBitCount > 0) {
                    // Pad the last byte with one bits.
                    huffman.writeByte(((0xffL ushr accumulatorBitCount) or (accumulator shl (8 - accumulatorBitCount))).toInt())
                }
                val huffmanBytes = huffman.readByteString(huffman.size)

                // Prefix 0x80 sets the Huffman flag that HeaderReader.readByteString checks.
                writeVarInt(huffmanBytes.size, 0x7f, 0x80)
                out.write(huffmanBytes)
                return
            }
        }

        writeVarInt(data.size, 0x7f, 0)
        out.write(data)
    }

    /** This does not use "never indexed" semantics for sensitive headers. */
    @Throws(EOFException::class)
    fun writeHeaders(headerBlock: ArrayList<HeaderEntry>) {

        // Updates go at the start of the next block. If smallestTableSizeSetting fell below the
        // current maximum, it is sent first, then the maximum. For example, 1024 then 2048 makes
        // the peer evict down to 1024 before growing.
        if (emitTableSizeUpdate) {
            if (smallestTableSizeSetting < maxDynamicTableByteCount) {
                // Multiple dynamic table size updates!
                writeVarInt(smallestTableSizeSetting, 0x1f, 0x20)
            }
            emitTableSizeUpdate = false
            smallestTableSizeSetting = Integer.MAX_VALUE
            writeVarInt(maxDynamicTableByteCount, 0x1f, 0x20)
        }

        val size = headerBlock.size
        for (i in 0 until size) {
            val header = headerBlock[i]
            val nameInLowercase = header.name.toAsciiLowercase()
            val value = header.value
            var headerIndex = -1
            var headerNameIndex = -1

            // Stored 1-based, as the wire format indexes it.
            val staticIndex = StaticTable.indexByName[nameInLowercase]?.let { it + 1 }
            staticIndex?.let {
                headerNameIndex = it
                // For names at 1-based positions 2 through 7, the matching static entry and the
                // one after it are compared by value. Other static names give only a name index.
                if (headerNameIndex in 2..7) {
                    if (StaticTable.entries[headerNameIndex - 1].value.equals(value)) {
                        headerIndex = headerNameIndex
                    } else if (StaticTable.entries[headerNameIndex].value.equals(value)) {
                        headerIndex = headerNameIndex + 1
                    }
                }
            }

            if (headerIndex == -1) {
                // Dynamic indices follow the static ones: the newest entry is static size + 1. A
                // full match stops the search. The first name-only match is used only when no
                // static name matched.
                var j = nextFreeSlot + 1
                while (j < dynamicTable.size) {
                    if (dynamicTable[j]!!.name.equals(nameInLowercase)) {
                        if (dynamicTable[j]!!.value.equals(value)) {
                            headerIndex = j - nextFreeSlot + StaticTable.entries.size
                            break
                        } else if (headerNameIndex == -1) headerNameIndex =
                                j - nextFreeSlot + StaticTable.entries.size
                    }
                    j++
                }
            }

            when {
                headerIndex != -1 -> {
                    // Indexed Header Field.
                    writeVarInt(headerIndex, 0x7f, 0x80)
                }

                // Prefix 0x40 with a zero index sends a new name and value with indexing.
                // Inserting here keeps this table in step with the peer's.
                headerNameIndex == -1 -> {
                    out.writeByte(0x40)
                    writeByteString(nameInLowercase)

                    writeByteString(value)
                    insertEntry(headerBlock[i])
                }

                // Names passing the PSEUDO_PREFIX check, other than EXCLUDED_NAME, are sent
                // without indexing and leave the table unchanged.
                nameInLowercase.startsWith(HeaderEntry.PSEUDO_PREFIX) &&
                        nameInLowercase != HeaderEntry.EXCLUDED_NAME -> {
                    // Literal Header Field without Indexing - Indexed Name.
                    writeVarInt(headerNameIndex, 0x0f, 0x00)
                    writeByteString(value)
                }

                else -> {
                    // Literal Header Field with Incremental Indexing - Indexed Name.
                    writeVarInt(headerNameIndex, 0x3f, 0x40)
                    writeByteString(value)
                    // Uses the same 0x40 pattern with a 6-bit name index. The insert mirrors what
                    // the peer does on decode.
                    insertEntry(headerBlock[i]) // Since we are incrementally adding, index it
                }
            }
        }
    }
}
