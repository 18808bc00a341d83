package app.bridge

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telrano.player.ui.PlayerActivity
import java.net.URLConnection

/**
 * Serves the player page's media from the native content cache: a request whose last path segment
 * is "<sha256>.<ext>" of a cached file is answered by PlayerActivity.buildMediaResponse (Range
 * requests too). Every other request, and a hash not in the cache, goes to the network.
 */
class PlayerWebViewClient(private val activity: PlayerActivity) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val entry = contentEntry(request.url) ?: return null
        val file = activity.contentCache.value.getCachedFile(entry.sha256) ?: return null
        return PlayerActivity.buildMediaResponse(activity, file, entry.ext, request.requestHeaders)
    }

    /** The page's renderer died: a new WebView takes the old one's place and loads the player again. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        PlayerActivity.reloadWebView(activity)
        return true
    }

    private fun contentEntry(url: Uri): ContentEntry? {
        val name = url.lastPathSegment ?: return null
        val match = Regex("([0-9a-f]{64})\\.(\\w+)").matchEntire(name) ?: return null
        val mimeType = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        return ContentEntry(match.groupValues[1], mimeType, match.groupValues[2])
    }
}
