package com.telrano.host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import com.telrano.backend.Backend
import com.telrano.backend.loadScreens
import com.telrano.backend.saveScreens
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.time.Duration

/**
 * STAND-IN for the Android TV device that hosts the app: Robolectric runs the app (its Application,
 * then the activity named by -Dhost.activity, the launcher by default) against the backend stand-in,
 * in real time, until the process is stopped. Whenever what the screen shows changes it prints the
 * visible texts and overlays. Started by the README's start command; not part of the test run.
 * Lines typed on the console call a WebView's JavaScript interface the way its page would, e.g.
 * `AndroidBridge.setBrightness(40)`: on a thread of their own, as the WebView's bridge thread does.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerHost {
    @Test
    fun run() {
        // The device's storage and keys and the stand-in's paired screens outlive a run (`mvn clean` resets them).
        val disk = File(System.getProperty("host.data", "target/device"))
        FakeAndroidKeyStore.install(File(disk, "keys"))
        val backend = Backend().apply { loadScreens(File(disk, "backend.json")) }.start()
        println("backend stand-in on ${backend.server.url("/")}, admin routes under /admin/")
        // Restored before the Application exists (created lazily, on first use) into the dir Robolectric makes
        // its data dir, so that the app's start writes on top of what it left.
        val saved = File(disk, "data")
        saved.takeIf { it.exists() }?.copyRecursively(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.telrano.player-dataDir").toFile())
        val data = RuntimeEnvironment.getApplication().dataDir
        val name = System.getProperty("host.activity") ?: "com.telrano.player.nativeplayer.NativePlayerActivity"
        // The screen shows the newest activity: a recreated one (the restart command) takes the old one's place.
        var activity: Activity? = null
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) { activity = a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(name) as Class<out Activity>).setup()
        println("started $name")
        Thread { runCatching { File("/dev/tty").forEachLine { line -> activity?.let { callPage(it, line.trim()) } } } }
            .apply { isDaemon = true }.start()
        var last = ""
        var ticks = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            activity?.let(::answerScreenCapture)
            if (++ticks % 20 == 0) {
                runCatching {
                    // Exactly as the app left it: what it deleted goes from the saved copy too.
                    saved.walkBottomUp().filter { !data.resolve(it.relativeTo(saved)).exists() }.forEach { it.delete() }
                    data.copyRecursively(saved, overwrite = true)
                }
                backend.saveScreens(File(disk, "backend.json"))
            }
            val screen = activity?.let { describe(it.window.decorView) + window(it) } ?: ""
            if (screen != last) {
                println("---- screen ----\n$screen")
                last = screen
            }
        }
    }

    /** The device's screen-capture consent dialog: answered as -Dhost.screenCapture says, allow (default) or deny. */
    private fun answerScreenCapture(activity: Activity) {
        val consent = activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component
        val request = shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.intent.component == consent } ?: return
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        val allow = System.getProperty("host.screenCapture", "allow") != "deny"
        println("screen-capture consent asked: ${if (allow) "allowed" else "denied"}")
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    /** `Name.method(arg, ...)` -> the @JavascriptInterface method of the object the WebView holds as Name. */
    private fun callPage(activity: Activity, line: String) {
        val (name, method, args) = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)?.destructured ?: return
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val target = shadowOf(find(activity.window.decorView) ?: return).getJavascriptInterface(name) ?: return println("$line: no $name")
        val values = if (args.isBlank()) emptyList() else args.split(',').map { it.trim().removeSurrounding("\"").removeSurrounding("'") }
        val m = target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == values.size && it.isAnnotationPresent(JavascriptInterface::class.java) }
            ?: return println("$line: no such method")
        val typed = m.parameterTypes.zip(values).map { (t, v) -> when (t) { Int::class.java -> v.toInt(); Boolean::class.java -> v.toBoolean(); else -> v } }
        println("$line -> " + runCatching { m.invoke(target, *typed.toTypedArray()) }.fold({ it ?: "" }, { it.cause ?: it }))
    }

    /** What the window shows besides its views: a brightness set by the app, finishing, an activity it started. */
    private fun window(a: Activity) = listOfNotNull(
        a.window.attributes.screenBrightness.takeIf { it >= 0 }?.let { "brightness $it" },
        "finishing".takeIf { a.isFinishing },
        shadowOf(a).peekNextStartedActivity()?.component?.let { "started ${it.className}" },
    ).joinToString("") { "window: $it\n" }

    /** The shown views that matter to a person: overlays by id, texts and images by their content. */
    private fun describe(view: View): String = buildString {
        fun walk(v: View, depth: Int) {
            if (!v.isShown) return
            val id = if (v.id == View.NO_ID) null else runCatching {
                v.resources.getResourceEntryName(v.id).takeIf { v.resources.getResourcePackageName(v.id) == v.context.packageName }
            }.getOrNull()
            val text = (v as? TextView)?.text?.takeIf { it.isNotBlank() }
                ?: ((v as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.let { "image, centre colour #%06X".format(it.getPixel(it.width / 2, it.height / 2) and 0xFFFFFF) }
                ?: (v as? WebView)?.url
            if (id != null || text != null) {
                append("  ".repeat(depth)).append(id ?: v.javaClass.simpleName)
                if (text != null) append(": ").append(text)
                append('\n')
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(view, 0)
    }
}
