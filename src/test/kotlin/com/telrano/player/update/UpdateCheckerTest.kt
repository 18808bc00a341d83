/*
 * Drives UpdateChecker end to end under Robolectric against a local Backend. A release is posted
 * through an admin route, and startCheck() runs in the background, so each test waits for the
 * checker's log lines instead of a return value. The main test finds the PackageInstaller session,
 * fires its result PendingIntent by hand and checks that a second check is throttled. The other
 * tests cover a digest mismatch, an install that is already current and the install-result
 * broadcast.
 */
package com.telrano.player.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import app.update.UpdateChecker
import com.telrano.backend.Backend
import com.telrano.player.BuildConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend().start()
    /**
     * The bytes cycle through 0..250, so index 251 is 0 again, and the downloaded file can be
     * compared byte for byte.
     */
    private val apk = ByteArray(100_000) { (it % 251).toByte() }
    private val apkFile get() = File(app.getExternalFilesDir(null), "acmesign-v35.apk")

    @After fun stop() = backend.shutdown()

    private fun publish(query: String = "") {
        val body = apk.toRequestBody("application/octet-stream".toMediaType())
        // The optional [query] is appended after versionCode=35, so it must start with '&'.
        val request = Request.Builder().url("${BuildConfig.SERVER_URL}/admin/releases?versionCode=35$query").post(body).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }

    private fun await(what: String, done: () -> Boolean) {
        // Polls up to 500 times, 20 ms apart, about ten seconds in all. The return leaves await
        // itself because repeat's lambda is inlined. The final check throws IllegalStateException
        // naming [what].
        repeat(500) { if (done()) return else Thread.sleep(20) }
        check(done()) { "no $what" }
    }

    private fun awaitLog(text: String) = await("log \"$text\"") { ShadowLog.getLogs().any { text in it.msg } }

    @Test
    fun updateIsDownloadedVerifiedAndCommittedThenThrottled() {
        publish()
        UpdateChecker(app).startCheck()
        awaitLog("Install session committed for acmesign-v35.apk")
        assertArrayEquals(apk, apkFile.readBytes())
        backend.server.takeRequest() // the release published above
        // MockWebServer hands out recorded requests in arrival order, so this second one is the
        // checker's query.
        val query = backend.server.takeRequest().requestUrl!!
        assertEquals("ANDROID_FIRETV", query.queryParameter("platform"))
        // The third test raises the installed version to 35 and then expects current=35.
        assertEquals("34", query.queryParameter("current"))
        // The system reports the outcome through the PendingIntent the session was committed with.
        val sessionId = app.packageManager.packageInstaller.allSessions.single().sessionId
        val result = Intent("com.telrano.player.INSTALL_RESULT").setPackage(app.packageName)
        // FLAG_NO_CREATE only finds an existing PendingIntent with the same request code (the
        // session id) and an equal Intent, so the !! fails unless the checker registered one.
        // Sending it with a fill-in Intent adds the status extra.
        PendingIntent.getBroadcast(app, sessionId, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Runs the queued broadcast, so the result receiver handles it before the log is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        awaitLog("Install completed successfully")

        // Counted before the second check, so any request that check made would change the count.
        val requests = backend.server.requestCount
        UpdateChecker(app).startCheck()
        awaitLog("throttled")
        assertEquals(requests, backend.server.requestCount)
    }

    @Test
    fun wrongSha256IsDeletedAndNotInstalled() {
        publish("&sha256=" + "0".repeat(64))
        UpdateChecker(app).startCheck()
        awaitLog("SHA-256 mismatch")
        // Deletion is awaited on its own because it may happen after the mismatch is logged.
        await("deletion") { !apkFile.exists() }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun nothingNewerThanTheInstalledVersionDoesNothing() {
        // The version reported is the installed one, here already the published 35.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 35
        publish()
        UpdateChecker(app).startCheck()
        awaitLog("No update available (current=35")
        // The two requests are the publish and the checker's query; no download was requested.
        assertEquals(2, backend.server.requestCount)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun installResultAsksTheUserOrLogsTheFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun result(status: Int) = Intent("com.telrano.player.INSTALL_RESULT").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE")
        // Both broadcasts carry every extra, so only the status chooses the branch. Pending user
        // action starts the EXTRA_INTENT activity, which needs NEW_TASK outside an Activity;
        // failure (status 1) logs the message.
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        app.sendBroadcast(result(PackageInstaller.STATUS_FAILURE))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        awaitLog("Install status=1 message=INSTALL_FAILED_VERSION_DOWNGRADE")
    }
}
