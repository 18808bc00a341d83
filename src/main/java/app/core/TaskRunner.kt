/*
 * Runs one of several deferred jobs chosen by kind, each casting target to the type that job
 * needs, so a kind paired with the wrong target type fails with a ClassCastException at run time.
 * Kind 0 loads an emoji font: it fetches the font info, maps the font file and builds emoji
 * metadata, then reports success or any thrown failure to the loader's callback under the loader's
 * lock and calls cleanUp on both paths. Kind 1 sends process-wide ON_PAUSE and ON_STOP from the
 * resumed and started counters, and the remaining kinds release, dispatch, collapse or recreate
 * their target.
 */
package app.core

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import app.dispatch.Dispatcher
import app.release.Releasable
import app.widget.Holder
import java.nio.ByteBuffer

public class TaskRunner(public val kind: Int, public val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val loader = target as FontRequestLoader
                // The callback is checked under the lock before anything is fetched, so no font
                // work is done when nobody waits for a result; it is read again under the lock
                // before each report instead of keeping this reference.
                synchronized(loader.lock) {
                    loader.callback ?: return
                }
                try {
                    val font = loader.fetchFont()
                    val result = font.resultCode
                    if (result == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(loader.lock) { }
                    }
                    // Any code but RESULT_CODE_OK, including FONT_UNAVAILABLE, is turned into an
                    // exception and reported through onFailed below.
                    if (result != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($result)")
                    }
                    // The two Trace sections nest, so the inner finally ends the
                    // MetadataRepo.create section before the outer one ends buildTypeface; both
                    // must end on this thread even when create throws, or later sections would be
                    // mis-nested.
                    val metadata = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface: Typeface? = TypefaceCompat.createFromFontInfo(loader.context, null, arrayOf(font), 0)
                        val buffer: ByteBuffer? = TypefaceCompatUtil.mmap(loader.context, null, font.uri)
                        // A null typeface or a null mapped buffer is thrown as an error and takes
                        // the onFailed path below.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo.create(typeface, buffer)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(metadata)
                    }
                    loader.cleanUp()
                } catch (th: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(th)
                    }
                    loader.cleanUp()
                }
            }
            1 -> {
                val owner = target as ProcessLifecycleCounters
                val counter = owner.resumedCounter
                val registry = owner.registry
                // Example: with resumedCounter 0 and startedCounter 0, ON_PAUSE and then ON_STOP
                // are sent and both flags set; with resumedCounter 0 and startedCounter 1 only
                // ON_PAUSE is sent.
                if (counter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // Both startedCounter at zero and pauseSent are needed; pauseSent is set just
                // above, before ON_PAUSE, whenever resumedCounter was zero.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            2 -> (target as DefaultAnalyticsCollector).release()
            3 -> Dispatcher.dispatch(target as Dispatcher)
            4 -> (target as Releasable).release()
            5 -> {
                (target as Toolbar).collapseActionView()
            }
            6 -> {
                val activity = target as Activity
                // A finishing activity is left alone, since recreating it would bring back a
                // screen that is going away.
                if (!activity.isFinishing) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Below P androidx.core's ActivityRecreator relaunches through the
                        // reflected ActivityThread calls, or falls back to a plain recreate.
                        ActivityCompat.recreate(activity)
                    }
                }
            }
            else -> {
                target as Holder
            }
        }
    }
}
