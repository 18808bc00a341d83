package app.playlist

// Runnable that either plays the current item or, when the current item is a video,
// hides both image views.
class ActionRunnable(val engine: PlaylistEngine, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> engine.playCurrent()
            else -> {
                val item = engine.currentItem()
                // Images are hidden only for video items. A null item or any other type leaves
                // them unchanged.
                if (item?.type == "video") {
                    engine.imageA.visibility = android.view.View.GONE
                    engine.imageB.visibility = android.view.View.GONE
                }
            }
        }
    }
}
