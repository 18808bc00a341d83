package text

import com.telrano.player.BuildConfig

/** The server setting in the forms the app needs. */
object StringExt {
    /** The server URL without trailing [char]s. */
    fun stripTrailing(char: Char): String = BuildConfig.SERVER_URL.trimEnd(char)
}
