package app.playlist

import android.util.Log

// Prefetches every playlist item; a failure is only logged.
internal suspend fun PlaylistEngine.prefetchBatch() {
    // Any exception from prefetchBatch stops here; the caller carries on normally.
    runCatching {
        prefetcher.prefetchBatch(items)
    }.onFailure { t ->
        Log.w("PlaylistEngine", "prefetch batch failed: ${t.message}")
    }
}
