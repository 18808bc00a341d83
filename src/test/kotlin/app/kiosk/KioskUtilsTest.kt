/*
 * Unit tests for the helpers on KioskUtils' companion: TLS version lookup, bounded integer casts,
 * ranges and steps, XOR over okio buffer segments, and reading completed futures.
 */
package app.kiosk

import app.kiosk.KioskUtils.Companion as K
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ExecutionException
import okhttp3.TlsVersion
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KioskUtilsTest {
    @Test
    fun tlsVersionsByJavaName() {
        // Java protocol names map to okhttp's TlsVersion, and an unknown name throws
        // IllegalArgumentException.
        assertEquals(TlsVersion.TLS_1_3, K.tlsVersionForJavaName("TLSv1.3"))
        assertEquals(TlsVersion.TLS_1_0, K.tlsVersionForJavaName("TLSv1"))
        assertThrows(IllegalArgumentException::class.java) { K.tlsVersionForJavaName("TLSv9") }
    }

    @Test
    fun castsAtIntBounds() {
        assertEquals(Int.MAX_VALUE, K.checkedCast(Int.MAX_VALUE.toLong()))
        // 2147483648 is Int.MAX_VALUE + 1, the first value out of range, and the message includes
        // that value.
        val e = assertThrows(IllegalArgumentException::class.java) { K.checkedCast(2147483648L) }
        assertEquals("Out of range: 2147483648", e.message)
        // saturatedCast clamps instead of throwing: 3,000,000,000 becomes Int.MAX_VALUE and
        // Long.MIN_VALUE becomes Int.MIN_VALUE.
        assertEquals(Int.MAX_VALUE, K.saturatedCast(3_000_000_000L))
        assertEquals(Int.MIN_VALUE, K.saturatedCast(Long.MIN_VALUE))
    }

    @Test
    fun untilAndStep() {
        // until is half-open, so 0 until 5 equals 0..4.
        assertEquals(0..4, K.until(0, 5))
        // An end below the start gives an empty range, even at Int.MIN_VALUE.
        assertTrue(K.until(3, Int.MIN_VALUE).isEmpty())
        assertEquals(listOf(0, 3, 6, 9), K.step(K.until(0, 10), 3).toList())
        // step also works on descending progressions: 10, 6, 2 with step 4.
        assertEquals(listOf(10, 6, 2), K.step(10 downTo 0, 4).toList())
        assertThrows(IllegalArgumentException::class.java) { K.step(0..3, 0) }
    }

    @Test
    fun xorKeyRunsOnAcrossSegments() {
        // 8192-byte segments and a 3-byte key: the key must not restart at a segment boundary.
        val data = ByteArray(20_000) { it.toByte() }
        // 8192 = 3 × 2730 + 2, so a key restarted at the second segment would be misaligned by two
        // bytes.
        val key = byteArrayOf(1, 2, 3)
        val buffer = Buffer().write(data)
        // The unsafe cursor walks the buffer segment by segment, and use closes it afterwards.
        buffer.readAndWriteUnsafe().use { K.xorWithKey(it, key) }
        // The expected bytes use key[i % 3], with i counted across the whole 20,000-byte buffer.
        val expected = ByteArray(data.size) { (data[it].toInt() xor key[it % 3].toInt()).toByte() }
        assertArrayEquals(expected, buffer.readByteArray())
    }

    @Test
    fun getDoneKeepsTheInterrupt() {
        val future = SettableFuture.create<String>().apply { set("done") }
        Thread.currentThread().interrupt() // AbstractFuture.get throws at first, then is retried
        assertEquals("done", K.getDone(future))
        // The interrupt flag is set again after getDone returns; interrupted() reads and clears
        // it, so later tests start uninterrupted.
        assertTrue(Thread.interrupted())
        val failed = SettableFuture.create<String>().apply { setException(IllegalStateException("x")) }
        assertThrows(ExecutionException::class.java) { K.getDone(failed) }
        // A future that was never set throws IllegalStateException instead of blocking.
        assertThrows(IllegalStateException::class.java) { K.getDone(SettableFuture.create<String>()) }
    }
}
