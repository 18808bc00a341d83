package huffman

/**
 * A node of the HPACK Huffman decoding tree: inner nodes have 256 [children]; a leaf has none, its
 * [symbol], and [bitCount], how many bits of its last byte the code uses (1..8).
 */
class HuffmanNode private constructor(val children: Array<HuffmanNode?>?, val symbol: Int, val bitCount: Int) {
    constructor() : this(arrayOfNulls(256), 0, 0)
    constructor(symbol: Int, bitCount: Int) : this(null, symbol, bitCount)
}
