package app.network

import android.util.Log

/** URL building and failure logging shared by the network callers. */
object ApiUrls {
    /** [path] (starting with '/') appended to [base] without a doubled slash. */
    fun url(base: String, path: String): String = base.trimEnd('/') + path

    /** Logs [prefix] followed by [message] as a warning under [tag]. */
    fun logWarning(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }
}
