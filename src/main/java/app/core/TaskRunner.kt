package app.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.A_2
import androidx.lifecycle.k
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import app.activity.LifecycleCallbacks
import app.activity.ReflectionCache
import app.dispatch.Dispatcher
import app.emoji.EmojiMetadata
import app.graphics.TypefaceLoader
import app.kiosk.FileUtils
import app.release.Releasable
import app.tasks.TaskMessage
import app.trace.Trace
import app.widget.Holder
import java.lang.reflect.Method
import java.nio.MappedByteBuffer

/**
 * One Runnable for several jobs: kind picks the branch, and target must have the type that branch
 * casts to, or a ClassCastException is thrown.
 */
public class TaskRunner(public val kind: Int, public val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val loader = target as FontRequestLoader
                synchronized(loader.lock) {
                    // The callback is checked under the lock so a callback set or cleared on
                    // another thread is seen; with none registered nothing is fetched.
                    loader.callback ?: return
                }
                try {
                    val font = loader.fetchFont()
                    val result = font.resultCode
                    if (result == 2) {
                        synchronized(loader.lock) { }
                    }
                    // Any non-zero result code, including 2, is turned into an exception and
                    // reported through onFailed below.
                    if (result != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($result)")
                    }
                    val metadata = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context: Context = loader.context
                        val fonts = arrayOf(font)
                        val typeface: Typeface? = TypefaceLoader.impl.createTypeface(context, fonts, 0)
                        val buffer: MappedByteBuffer? = FileUtils.mapFile(loader.context, font.uri)
                        // The typeface and the mapped file are both required; if either is null,
                        // loading fails.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        // The nested sections are closed by their own finally blocks in reverse
                        // order, so begin and end stay paired even when building throws.
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadata(typeface, FileUtils.readMetadata(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock; if it was cleared meanwhile,
                    // delivery is skipped but cleanUp still runs.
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
                val owner = target as A_2
                val counter = owner.c
                val registry = owner.g
                if (counter == 0) {
                    owner.d = true
                    registry.d(k.ON_PAUSE)
                }
                // Both b at zero and d set are needed; d is set just above, before ON_PAUSE,
                // whenever c was zero.
                if (owner.b == 0 && owner.d) {
                    registry.d(k.ON_STOP)
                    owner.e = true
                }
            }
            2 -> DefaultAnalyticsCollector.Q(target as DefaultAnalyticsCollector)
            3 -> Dispatcher.dispatch(target as Dispatcher)
            4 -> (target as Releasable).release()
            5 -> {
                // Does nothing when no item is expanded.
                val item = (target as Toolbar).L_3?.expandedItem
                item?.collapseActionView()
            }
            6 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // On 26 and 27 the relaunch goes through the reflected requestRelaunch, so
                        // it must have been found. One of the performStop methods is required on
                        // every level below 28.
                        val needsRelaunchCall = sdk == 26 || sdk == 27
                        val relaunch: Method? = ReflectionCache.requestRelaunch
                        if ((!needsRelaunchCall || relaunch != null) &&
                            (ReflectionCache.performStop != null || ReflectionCache.performStopLegacy != null)
                        ) {
                            try {
                                // If either reflected field is null, control falls through to the
                                // plain recreate below.
                                val token = ReflectionCache.tokenField[activity]
                                val thread = ReflectionCache.threadField[activity]
                                if (token != null && thread != null) {
                                    val application: Application = activity.application
                                    val callbacks = LifecycleCallbacks(activity)
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler: Handler = ReflectionCache.mainHandler
                                    // Both messages are queued on the main handler rather than run
                                    // inline; the second is posted in finally, so it is queued
                                    // even when the relaunch throws.
                                    handler.post(TaskMessage(2, callbacks, token))
                                    try {
                                        if (needsRelaunchCall) {
                                            // The argument list must match the reflected
                                            // signature; a mismatch throws and ends in the plain
                                            // recreate.
                                            relaunch!!.invoke(thread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        handler.post(TaskMessage(3, application, callbacks))
                                    }
                                    // Skips the fallback recreate once the relaunch path has run.
                                    return
                                }
                            } catch (th: Throwable) {
                                // falls back to a plain recreate below
                            }
                        }
                        // Reached when reflection is unavailable, a field is null, or anything
                        // above threw.
                        activity.recreate()
                    }
                }
            }
            else -> {
                target as Holder
            }
        }
    }
}
