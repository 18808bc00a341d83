package http2

/** Settings values indexed by id, with a bit set in [mask] for each value present. */
class Settings {
    var mask: Int = 0
    val values = IntArray(COUNT)

    fun initialWindowSize(): Int {
        // Bit 7 is set only by set(7, ...); otherwise the default applies.
        if (mask and (1 shl 7) != 0) {
            return values[7] // Use the peer's window size.
        } else {
            return 65535 // Default when the peer sent none.
        }
    }

    operator fun set(
            id: Int,
            value: Int
    ) {
        // Ids outside 0..9 are ignored, which also keeps 1 shl id inside the mask.
        if (id < 0 || id >= values.size) {
            return // Discard unknown settings.
        }

        val bit = 1 shl id
        mask = mask or bit
        values[id] = value
    }

    /**
     * Only settings present in other overwrite; the rest keep their current values.
     */
    fun merge(other: Settings) {
        for (i in 0 until COUNT) {
            val bit = 1 shl i
            if (other.mask and bit == 0) continue
            this[i] = other.values[i]
        }
    }

    companion object {
        /** Total number of settings. */
        const val COUNT = 10
    }
}
