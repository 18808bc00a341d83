package app.hub.model

import com.telrano.player.BuildConfig

/** Where the backend is: the server setting. */
object ApiEndpoints {
    val BASE_URL: String = BuildConfig.SERVER_URL
}
