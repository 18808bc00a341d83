/*
 * Robolectric tests of DeviceLogger against a local Backend: rolling the log file at its size cap,
 * uploading a warning with the stored token, and keeping entries when an upload is rejected.
 */
package app.logging

import app.playlist.CredentialStore
import app.playlist.StoredCredentials
import com.telrano.backend.Backend
import com.telrano.backend.logBatches
import com.telrano.host.FakeAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceLoggerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend().start()
    /**
     * The getter asks DeviceLogger for the file on each access.
     */
    private val file get() = DeviceLogger.getLogFile(context)

    @Before fun setUp() {
        // CredentialStore goes through the keystore, so the fake keystore must be installed before
        // any token is saved.
        FakeAndroidKeyStore.install()
        DeviceLogger.context = context
        // Emptying the file means each test starts with no pending entries.
        file.writeText("")
    }

    @After fun stop() = backend.shutdown()

    private fun storeToken(token: String) =
        CredentialStore(context).saveCredentials(StoredCredentials("screen-1", token, null, null))

    @Test
    fun logRollsAtTwoMiBKeepingTheNewest() {
        val filler = "x".repeat(4000)
        // 600 entries of about 4000 characters come to roughly 2,400,000 bytes, which exceeds 2
        // MiB (2,097,152), so the file must roll.
        repeat(600) { DeviceLogger.log(LogLevel.INFO, "test", "entry $it $filler") }
        // After rolling, the file holds between 1 MiB and 2 MiB.
        assertTrue(file.length() in 1024 * 1024L..2 * 1024 * 1024L)
        val text = file.readText()
        assertFalse(text.contains("\"entry 0 "))
        // The newest entry survives and the file ends on a complete JSON object.
        assertTrue(text.trimEnd().endsWith("}") && text.contains("\"entry 599 "))
    }

    @Test
    fun warningUploadsWithTheStoredToken() {
        storeToken("tok-1")
        // The backend accepts a token only when it maps to a screen.
        backend.tokens["tok-1"] = "screen-1"
        DeviceLogger.log(LogLevel.WARN, "test", "disk almost full")
        // The upload runs asynchronously; this polls up to 200 times 50 ms, about 10 s.
        repeat(200) { if (backend.logBatches.isEmpty()) Thread.sleep(50) }
        val entry = backend.logBatches.single().getAsJsonArray("entries").single().asJsonObject
        assertEquals("disk almost full", entry.get("message").asString)
        // A successful upload empties the log file.
        assertEquals("", file.readText())
    }

    @Test
    fun failedBatchIsRequeued() {
        // The backend has no mapping for this token, so the upload is rejected.
        storeToken("tok-unknown")
        DeviceLogger.log(LogLevel.INFO, "test", "first")
        DeviceLogger.log(LogLevel.INFO, "test", "second")
        val before = file.readText()
        DeviceLogger.uploadPendingBatches()
        // The rejected request still carried the stored token with the Bearer prefix.
        assertEquals("Bearer tok-unknown", backend.server.takeRequest(5, TimeUnit.SECONDS)?.getHeader("Authorization"))
        // The unchanged file shows the failed batch was put back.
        assertEquals(before, file.readText())
        assertTrue(backend.logBatches.isEmpty())
    }
}
