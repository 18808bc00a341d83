/*
 * Records structured log entries as one JSON object per line in an app-private file and sends them
 * to a server in batches. log appends under a class-level lock and, for warning-level entries,
 * schedules an upload two seconds later. uploadPendingBatches takes the whole file, posts it in
 * chunks and puts any unsent lines back at the front. rollFile caps the file size after writes,
 * after failed uploads and when the disk runs low. Nothing happens until context is set.
 */
package app.logging

import android.content.Context
import android.os.StatFs
import android.util.Log
import app.network.ApiUrls
import app.playlist.CredentialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Device logger.
 *
 * Local append-only file lives in app private storage.  Pending entries are
 * uploaded in batches to /api/v1/devices/logs/bulk via Authorization: Bearer <auth-token>.
 */
object DeviceLogger {
    internal const val TAG = "PlayerLogger"
    /**
     * Trimming starts when less than a quarter of the storage volume is free.
     */
    private const val MIN_FREE_RATIO = 0.25
    /**
     * A write that leaves the file larger than 2 MiB cuts it back to its last 1 MiB.
     */
    private const val MAX_FILE_BYTES = 2 * 1024 * 1024L
    private const val TARGET_BYTES_AFTER_ROLL = 1 * 1024 * 1024L

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope for later ones.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val uploadRunning = AtomicBoolean(false)
    /**
     * Set while a delayed upload is pending, so a burst of warnings launches at most one upload
     * per two-second window.
     */
    val immediateUploadQueued = AtomicBoolean(false)
    val random = SecureRandom()
    val lock = Any()
    val initialized = AtomicBoolean(false)

    /**
     * While null, log, uploadPendingBatches and trimLogFileIfLowDisk return without doing
     * anything.
     */
    var context: Context? = null

    /**
     * Server root passed to ApiUrls.url to build the bulk endpoint address.
     */
    var baseUrl: String = ""
    var uploadJob: Job? = null

    /** Drain & upload pending events. Batches that fail are written back to the head of the file. */
    fun uploadPendingBatches() {
        val ctx = context ?: return
        val file = getLogFile(ctx)
        if (!file.exists() || file.length() == 0L) return

        // Any failure while loading credentials counts as having no token, so the file is left
        // untouched for a later attempt.
        val authToken: String? = try {
            CredentialStore(ctx).loadCredentials()?.authToken
        } catch (e: Throwable) {
            null
        }
        if (authToken == null) return

        val lines: List<String>
        // Reading and clearing under the same lock that log uses means an entry appended at the
        // same moment is neither lost nor sent twice.
        synchronized(DeviceLogger::class.java) {
            val all = file.readText()
            file.writeText("")
            lines = all.lines().filter { it.isNotBlank() }
        }
        if (lines.isEmpty()) return

        val failed = mutableListOf<String>()
        // For example, 1200 lines become batches of 500, 500 and 200, and each batch is posted
        // separately.
        for (batch in lines.chunked(500)) {
            val entries = JSONArray().also { arr ->
                for (line in batch) {
                    // Lines that are not valid JSON are left out of the payload.
                    runCatching { arr.put(JSONObject(line)) }
                }
            }
            // A batch in which no line parses is neither sent nor written back.
            if (entries.length() == 0) continue
            val payload = JSONObject()
                .put("batch_id", "android-" + System.currentTimeMillis())
                .put("entries", entries)
                .toString()
            val ok = postBatch(authToken, payload)
            // The raw lines of a failed batch are kept, including any that did not parse.
            if (!ok) failed.addAll(batch)
        }
        if (failed.isNotEmpty()) {
            synchronized(DeviceLogger::class.java) {
                val currentTail = file.readText()
                // Failed lines go before the entries written during the upload, so older events
                // stay first in the file.
                file.writeText(failed.joinToString("\n") + "\n" + currentTail)
                if (file.length() > MAX_FILE_BYTES) {
                    rollFile(file, TARGET_BYTES_AFTER_ROLL)
                }
            }
        }
    }

    /** Sends [body] with [authToken] as the Bearer value. */
    private fun postBatch(authToken: String, body: String): Boolean {
        val url = URL(ApiUrls.url(baseUrl, "/api/v1/devices/logs/bulk"))
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $authToken")
                doOutput = true
                OutputStreamWriter(outputStream).use { it.write(body) }
            }
            val code = conn.responseCode
            // Only a 2xx status counts as delivered; any other status or exception returns false,
            // and the batch is written back.
            code in 200..299
        } catch (e: Throwable) {
            Log.w(TAG, "postBatch network error: ${e.message}")
            false
        } finally {
            conn.disconnect()
        }
    }

    fun trimLogFileIfLowDisk() {
        val ctx = context ?: return
        val stat = StatFs(ctx.filesDir.path)
        val free = stat.availableBytes.toDouble()
        val total = stat.totalBytes.toDouble()
        if (total <= 0) return
        // For example, 10 GB free of 64 GB gives about 0.16, which is below the threshold, so the
        // file is cut to its last 256 KiB.
        val ratio = free / total
        if (ratio >= MIN_FREE_RATIO) return
        val file = getLogFile(ctx)
        if (!file.exists()) return
        synchronized(DeviceLogger::class.java) { rollFile(file, 256 * 1024L) }
        Log.w(TAG, "low disk ($ratio free) — truncated log file")
    }

    /** Core writer. */
    fun log(level: LogLevel, source: String, message: String, extra: Map<String, Any?>? = null) {
        val ctx = context ?: return
        try {
            val obj = JSONObject().apply {
                put("id", generateId())
                put("ts", Instant.now().toString())
                put("level", level.name)
                put("source", source.take(64))
                // org.json removes a key when it is given a null value, so this field does not
                // appear in the output.
                put("screen_name", null)
                put("message", message.take(4096))
                if (extra != null) put("context", JSONObject(extra))
            }
            val file = getLogFile(ctx)
            synchronized(DeviceLogger::class.java) {
                val bytes = (obj.toString() + "\n").toByteArray()
                FileOutputStream(file, true).use { it.write(bytes) }
                if (file.length() > MAX_FILE_BYTES) {
                    rollFile(file, TARGET_BYTES_AFTER_ROLL)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "log() failed", e)
        }

        // Entries at WARN or higher trigger an upload; compareAndSet lets only the first entry of
        // a burst schedule it.
        if (level >= LogLevel.WARN && immediateUploadQueued.compareAndSet(false, true)) {
            scope.launch {
                delay(2_000)
                // The flag is cleared before uploading, so warnings logged during the upload can
                // schedule another one.
                immediateUploadQueued.set(false)
                try {
                    uploadPendingBatches()
                } catch (e: Throwable) {
                    Log.w(TAG, "immediate upload error", e)
                }
            }
        }
    }

    fun getLogFile(ctx: Context): File {
        val dir = File(ctx.filesDir, "logs")
        dir.mkdirs()
        return File(dir, "device-logs.jsonl")
    }

    /** Keeps only the last [keepBytes] bytes of [file]. */
    fun rollFile(file: File, keepBytes: Long) {
        try {
            val total = file.length()
            if (total <= keepBytes) return
            // For example, keeping 1 MiB of a 2.5 MiB file reads from offset 1.5 MiB and writes
            // that tail back at offset 0.
            val startOffset = total - keepBytes
            RandomAccessFile(file, "rw").use { raf ->
                val buf = ByteArray(keepBytes.toInt())
                raf.seek(startOffset)
                raf.readFully(buf)
                // Truncating before the rewrite removes the old bytes that lie beyond the kept
                // tail.
                raf.setLength(0)
                raf.seek(0)
                raf.write(buf)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "rollFile failed", e)
        }
    }

    fun generateId(): String {
        // The ID is a base-36 millisecond timestamp followed by 20 hex characters from
        // SecureRandom, capped at 30 characters.
        val ts = System.currentTimeMillis().toString(36)
        val bytes = ByteArray(10)
        random.nextBytes(bytes)
        val rand = bytes.joinToString("") { "%02x".format(it) }
        return (ts + rand).take(30)
    }
}
