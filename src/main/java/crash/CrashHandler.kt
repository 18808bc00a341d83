package crash

import app.logging.DeviceLogger
import app.logging.LogLevel

/**
 * Default uncaught-exception handler: records the crash in the device log, then hands it on to the
 * handler that was installed before this one.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, error: Throwable) {
        runCatching {
            DeviceLogger.log(
                LogLevel.FATAL,
                "android.crash",
                "${error.javaClass.name}: ${error.message}",
                mapOf("thread" to thread.name, "stack" to error.stackTraceToString()),
            )
        }
        previous?.uncaughtException(thread, error)
    }
}
