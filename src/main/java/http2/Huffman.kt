package http2

import huffman.HuffmanNode

/**
 * The HPACK Huffman code, RFC 7541 Appendix B. [codeLengths] is the table's bit-length column for
 * symbols 0..255 and EOS; the codes are canonical, so [codes] follow from the lengths.
 */
object Huffman {
    val codeLengths = byteArrayOf(
        13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,
        6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,
        13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,
        15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5, 6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,
        20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23, 24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,
        22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23, 21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,
        26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25, 19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,
        20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23, 26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26,
        30,
    )

    val codes = IntArray(codeLengths.size)

    /** Decoding tree read 8 bits at a time; a code ends in a leaf copied over every slot it prefixes. */
    val root = HuffmanNode()

    init {
        // Canonical assignment: by length, then symbol, each code one above the last, shifted left
        // by the growth in length.
        var code = 0
        var length = 0
        for (symbol in codeLengths.indices.sortedWith(compareBy({ codeLengths[it] }, { it }))) {
            code = code shl (codeLengths[symbol] - length)
            length = codeLengths[symbol].toInt()
            codes[symbol] = code++
            if (symbol < 256) addCode(symbol, codes[symbol], length)
        }
    }

    private fun addCode(symbol: Int, code: Int, length: Int) {
        var node = root
        var bitsLeft = length
        while (bitsLeft > 8) {
            bitsLeft -= 8
            val children = node.children!!
            val index = (code ushr bitsLeft) and 0xff
            node = children[index] ?: HuffmanNode().also { children[index] = it }
        }
        val shift = 8 - bitsLeft
        val start = (code shl shift) and 0xff
        node.children!!.fill(HuffmanNode(symbol, bitsLeft), start, start + (1 shl shift))
    }
}
