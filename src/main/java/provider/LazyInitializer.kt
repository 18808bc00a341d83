package provider

import app.cache.ContentCache
import com.telrano.player.ui.PlayerActivity

/** Initializer of PlayerActivity's lazy content cache (kind 4, the only kind the app uses). */
class LazyInitializer(kind: Int, private val activity: PlayerActivity) : () -> ContentCache {
    override fun invoke() = ContentCache(activity)
}
