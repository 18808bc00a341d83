/*
 * Formats one byte as two lowercase hex digits for digest strings.
 */
package app.cache

internal object HexByteFormatter {
    val HEX_FORMATTER: (Byte) -> String = { b ->
        java.lang.String.format("%02x", b)
    }
}
