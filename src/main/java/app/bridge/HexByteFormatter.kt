package app.bridge

// Formats a byte as two lowercase hex digits.
internal class HexByteFormatter : Function1<Byte, String> {
    /**
     * Negative bytes print unsigned: -1 gives "ff", and 10 gives "0a".
     */
    override fun invoke(byte: Byte): String = "%02x".format(byte)

    companion object {
        val HEX_FORMATTER = HexByteFormatter()
    }
}
