/*
 * Checks a release server for a newer build of this app and installs it in place. startCheck
 * applies an in-progress flag and a five-minute throttle, then launches checkForUpdate on a shared
 * IO coroutine scope. That method queries the server, downloads the APK through downloadApk, and
 * compares its SHA-256 hash with the server's; on a match it hands the file to installApk, which
 * streams it into a PackageInstaller session. Preferences hold the last check time plus the hash
 * and time of the last verified download, so the same release is not fetched again within a day.
 */
package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.telrano.player.BuildConfig

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * UpdateChecker - Checks the update server for a newer APK, downloads it, verifies SHA-256,
 * and triggers the PackageInstaller to install it.
 */
class UpdateChecker(private val context: Context) {

    // Storage for throttling and the last attempted release
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
    }

    /** Fire-and-forget check. Safe to call multiple times. */
    fun startCheck() {
        // The flag lives in the companion object, so it is shared by every UpdateChecker instance.
        if (checkInProgress) {
            Log.d("UpdateChecker", "Check already in progress; skipping")
            return
        }
        val lastCheck = prefs.getLong(PREF_LAST_CHECK_TS, 0)
        val elapsed = System.currentTimeMillis() - lastCheck
        // A negative elapsed value, which happens when the clock moved backwards, is not
        // throttled. For example, a check 120 s ago gives 120000 ms, which is below 300000 ms and
        // returns.
        if (elapsed in 0 until THROTTLE_MS) {
            Log.d("UpdateChecker", "Checked ${elapsed / 1000}s ago; throttled")
            return
        }
        // The timestamp is written before the check runs, so a check that later fails still counts
        // toward the throttle.
        prefs.edit().putLong(PREF_LAST_CHECK_TS, System.currentTimeMillis()).apply()
        checkInProgress = true
        Log.i("UpdateChecker", "Starting update check")

        scope.launch {
            try {
                checkForUpdate()
            } catch (t: Throwable) {
                Log.w("UpdateChecker", "Update check failed: ${t.message}")
            } finally {
                // Cleared in finally so that an exception does not leave later calls skipped
                // forever.
                checkInProgress = false
            }
        }
    }

    private fun checkForUpdate() {
        // A missing platform value ends the check before any network work.
        val platform = runCatching { BuildConfig.PLATFORM }.getOrNull()
        if (platform == null) {
            Log.w("UpdateChecker", "BuildConfig.PLATFORM not set; cannot check updates")
            return
        }
        val current = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        // The channel depends only on whether that file exists in external storage.
        val channel = if (File(Environment.getExternalStorageDirectory(), "telrano_beta").exists()) {
            "BETA"
        } else "STABLE"

        val url = "${BuildConfig.SERVER_URL.trimEnd('/')}/api/v1/devices/releases/latest?" +
                "platform=$platform&current=$current&channel=$channel"

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")

        // 204 means no newer release; 200 carries release JSON; any other status is logged and
        // dropped.
        when (val code = conn.responseCode) {
            204 -> {
                Log.d("UpdateChecker", "No update available (current=$current platform=$platform channel=$channel)")
                return
            }
            200 -> { /* release info returned */ }
            else -> {
                Log.w("UpdateChecker", "Update check HTTP $code")
                return
            }
        }

        // getJSONObject, getInt and getString throw on missing keys, and those exceptions reach
        // the catch in startCheck.
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        val release = json.getJSONObject("release")
        val newVersion = release.getInt("versionCode")
        val apkUrl = release.getString("apkUrl")
        val sha256 = release.getString("sha256")

        // Guards against a server that answers 200 with a release that is not newer.
        if (newVersion <= current) {
            Log.d("UpdateChecker", "Server returned release <= current; ignoring")
            return
        }

        val lastSha = prefs.getString(PREF_LAST_SHA256, null)
        val lastTs = prefs.getLong(PREF_LAST_TS, 0)
        // The stored hash is written only after a verified download, so a hash mismatch does not
        // start the 24-hour cooldown.
        if (sha256 == lastSha && System.currentTimeMillis() - lastTs < SAME_SHA_COOLDOWN_MS) {
            Log.d("UpdateChecker", "Recently attempted this version; skipping redownload")
            return
        }

        Log.i("UpdateChecker", "Downloading release v$newVersion from $apkUrl")
        try {
            val apkFile = downloadApk(newVersion, apkUrl)

            val downloadedSha = apkFile.sha256()
            // The computed hash is lowercase hex, so the server value may use either case.
            if (!downloadedSha.equals(sha256, ignoreCase = true)) {
                Log.w("UpdateChecker", "SHA-256 mismatch: expected=$sha256 actual=$downloadedSha")
                apkFile.delete()
            } else {
                prefs.edit()
                    .putString(PREF_LAST_SHA256, sha256)
                    .putLong(PREF_LAST_TS, System.currentTimeMillis())
                    .apply()

                Log.i("UpdateChecker", "Downloaded v$newVersion (${apkFile.length()} bytes), invoking installer")
                installApk(apkFile)
            }
        } catch (t: Throwable) {
            Log.w("UpdateChecker", "Download/install failed: ${t.message}", t)
        }
    }

    private fun downloadApk(versionCode: Int, url: String): File {
        val destFile = File(context.getExternalFilesDir(null), "acmesign-v$versionCode.apk")
        // Any earlier file for the same version code is removed before the new download.
        if (destFile.exists()) destFile.delete()

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.instanceFollowRedirects = true

        // A non-2xx status throws, and the catch in checkForUpdate logs it.
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException("APK download HTTP ${conn.responseCode}")
        }

        conn.inputStream.use { input ->
            destFile.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                var n: Int
                // read returns -1 at end of stream, which ends the copy.
                while (input.read(buf).also { n = it } > 0) output.write(buf, 0, n)
            }
        }
        return destFile
    }

    private fun installApk(apkFile: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)

        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            session.openWrite("package", 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out)
                }
            }
            // Result broadcast goes back to our app
            val intent = Intent("com.telrano.player.INSTALL_RESULT")
                .setPackage(context.packageName)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // From Android 12 a mutability flag is required, and the installer must be able to
                // add its status extras to this intent.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
            // Using sessionId as the request code gives each session its own PendingIntent.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
            Log.i("UpdateChecker", "Install session committed for ${apkFile.name}")
        } catch (t: Throwable) {
            Log.e("UpdateChecker", "Install failed", t)
            // Abandoning discards the partly written session so it is not left open.
            session.abandon()
        } finally {
            session.close()
        }
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(this).use { fis ->
            val buf = ByteArray(8 * 1024)
            var n: Int
            while (fis.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
        }
        // Each byte becomes two hex digits, giving 64 characters for a 32-byte digest; for
        // example, byte 0x0a formats as "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PREF_LAST_CHECK_TS = "last_check_ts"
        private const val PREF_LAST_SHA256 = "last_sha256"
        private const val PREF_LAST_TS = "last_ts"

        private const val THROTTLE_MS = 5 * 60 * 1000L
        private const val SAME_SHA_COOLDOWN_MS = 24 * 60 * 60 * 1000L

        /**
         * SupervisorJob keeps one failed check from cancelling the scope for later launches, and
         * IO suits the blocking HTTP and file calls.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Volatile makes a write from the coroutine thread visible to the caller of startCheck.
         */
        @Volatile private var checkInProgress = false
    }
}
