package app.release

/** Something TaskRunner kind 4 releases. */
fun interface Releasable {
    fun release()
}
