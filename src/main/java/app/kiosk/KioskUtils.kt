/*
 * Groups device-kiosk helpers with small stateless utilities, all reachable as static members of
 * the companion. setAsDefaultLauncher makes the player activity the persistent Home handler,
 * startLockTaskMode pins the given activity, and bringTaskToFront raises the app's own task. All
 * three read DevicePolicyManager or ActivityManager from the passed context, and they log failures
 * under "KioskManager" instead of throwing. The remaining helpers need no shared state or call
 * order: range coercion and casts, TLS name lookup, draining a finished future or a Reader, and
 * XOR masking over an okio buffer cursor.
 */
package app.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.util.Property
import android.view.View

import androidx.customview.poolingcontainer.PoolingContainerListener

import com.google.common.base.Preconditions
import com.google.common.base.Strings

import com.telrano.player.R
import com.telrano.player.service.KioskDeviceAdminReceiver

import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

import okhttp3.TlsVersion
import okio.Buffer

/**
 * Subclasses get View.TRANSLATION_X as their animated property, and currentValue reads that same
 * translationX, so an animation can start from the view's present offset; setUp and tearDown are
 * empty hooks to override.
 */
abstract class KioskUtils {
    fun animatedProperty(): Property<View, Float> {
        return View.TRANSLATION_X
    }

    fun currentValue(view: View): Float {
        return view.translationX
    }

    open fun setUp(view: View) {}
    open fun tearDown() {}

    companion object {
        @JvmStatic
        fun clearViewTagState(view: View) {
            // Lazily walks from the view up through its parents and stops at the first parent that
            // is null or not a View.
            val viewsAndAncestors = sequence<View> {
                var viewCurrent: View? = view
                while (viewCurrent != null) {
                    yield(viewCurrent)
                    viewCurrent = viewCurrent.parent as? View
                }
            }
            for (current in viewsAndAncestors) {
                // When a view has no listener holder tagged yet, an empty one is created and
                // attached so later calls find it; no listeners run for that view on this pass.
                val transitionData = current.getTag(R.id.transition_position) as ViewTagListeners?
                    ?: run {
                        val data = ViewTagListeners()
                        current.setTag(R.id.transition_position, data)
                        data
                    }

                val listeners = transitionData.listeners
                // Indices run from last to first, so the most recently added listener is released
                // first.
                for (i in listeners.lastIndex downTo 0) {
                    listeners[i].onRelease()
                }
            }
        }

        /**
         * Returns without action unless the app is device owner, because
         * addPersistentPreferredActivity is rejected for other callers; any later exception is
         * logged, not rethrown.
         */
        @JvmStatic
        fun setAsDefaultLauncher(context: Context) {
            // Only works if we are Device Owner
            if (!(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                    .isDeviceOwnerApp(context.packageName)
            ) {
                return
            }

            try {
                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val packageName = context.packageName

                val adminComponent = ComponentName(context, KioskDeviceAdminReceiver::class.java)

                // Intent Filter for Home
                val intentFilter = IntentFilter(Intent.ACTION_MAIN)
                // Both HOME and DEFAULT categories are needed for the filter to match the intent
                // the system resolves when Home is pressed.
                intentFilter.addCategory(Intent.CATEGORY_HOME)
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT)

                val nativePlayerComponent =
                    ComponentName(packageName, "com.telrano.player.nativeplayer.NativePlayerActivity")
                // The preference stays in force across reboots until it is cleared through
                // DevicePolicyManager, and it is tied to the admin receiver component.
                devicePolicyManager.addPersistentPreferredActivity(
                    adminComponent,
                    intentFilter,
                    nativePlayerComponent
                )

                Log.i(
                    "KioskManager",
                    "Set as default launcher (com.telrano.player.nativeplayer.NativePlayerActivity) via Device Owner"
                )
            } catch (e: Exception) {
                Log.e("KioskManager", "Failed to set as default launcher: ${e.message}")
            }
        }

        @JvmStatic
        fun startLockTaskMode(activity: Activity) {
            try {
                // Check if already in any lock mode to avoid redundant calls
                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Any state other than NONE, pinned or locked, counts as already locked, so
                // repeated calls do nothing.
                if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d("KioskManager", "Already in lock task mode, skipping")
                    return
                }

                val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val componentName = ComponentName(activity, KioskDeviceAdminReceiver::class.java)

                // setLockTaskPackages sets the allowed list to exactly this one package, and it
                // must run before startLockTask for the lock to begin with no user confirmation.
                if (dpm.isDeviceOwnerApp(activity.packageName)) {
                    // Whitelist this package so lock task mode activates without confirmation dialog
                    dpm.setLockTaskPackages(componentName, arrayOf(activity.packageName))
                    activity.startLockTask()
                    Log.i("KioskManager", "Lock Task Mode started (Device Owner — silent)")
                } else {
                    // Fallback: may show a prompt when not Device Owner
                    activity.startLockTask()
                    Log.i("KioskManager", "Lock Task Mode started (non-Device-Owner — may show prompt)")
                }
            } catch (e: Exception) {
                Log.e("KioskManager", "Failed to start Lock Task Mode: ${e.message}")
            }
        }

        @JvmStatic
        fun bringTaskToFront(context: Context) {
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Inspects at most 10 tasks; on newer Android releases this call returns only the
                // caller's own tasks.
                val tasks = am.getRunningTasks(10)

                for (taskInfo in tasks) {
                    // Only the first task whose base activity belongs to this package is moved; if
                    // none match, the method ends silently.
                    if (taskInfo.baseActivity?.packageName == context.packageName) {
                        // MOVE_TASK_WITH_HOME puts the home screen behind the moved task, so
                        // backing out of it lands on home.
                        am.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME)
                        Log.d("KioskManager", "Moved task ${taskInfo.id} to front")
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e("KioskManager", "Failed to bring task to front: ${e.message}")
            }
        }

        @JvmStatic
        fun checkedCast(value: Long): Int {
            // Truncates to 32 bits, then checks that widening back gives the input: 4294967296
            // becomes 0, fails the check, and throws IllegalArgumentException.
            val result = value.toInt()
            Preconditions.checkArgument(result.toLong() == value, "Out of range: %s", value)
            return result
        }

        @JvmStatic
        fun coerceAtLeast(value: Long, minimum: Long): Long {
            return if (value < minimum) minimum else value
        }

        @JvmStatic
        fun coerceAtMost(value: Long, maximum: Long): Long {
            return if (value > maximum) maximum else value
        }

        // Coerces the value into the range 0..maximum
        @JvmStatic
        fun coerceFromZeroTo(value: Int, maximum: Int): Int {
            // A negative maximum is rejected. Otherwise, with maximum 10, value 15 gives 10 and
            // value -3 gives 0.
            if (maximum < 0) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum 0."
                )
            }
            if (value < 0) {
                return 0
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        // Coerces the value into the range minimum..1073741823
        @JvmStatic
        fun clampWithMinimum(value: Int, minimum: Int): Int {
            // The upper bound is fixed, so a minimum above it throws. Otherwise value 5 with
            // minimum 10 gives 10.
            if (minimum > 1073741823) {
                throw IllegalArgumentException(
                    Strings.lenientFormat("min (%s) must be less than or equal to max (%s)", minimum, 1073741823)
                )
            }
            return Math.min(Math.max(value, minimum), 1073741823)
        }

        @JvmStatic
        fun createFailure(exception: Throwable): Result<Nothing> {
            return Result.failure(exception)
        }

        @JvmStatic
        fun objectsEqual(first: Any?, second: Any?): Boolean {
            // The identity check covers two nulls. equals runs only when first is non-null, so
            // null against non-null gives false.
            return first === second || first != null && first == second
        }

        @JvmStatic
        fun tlsVersionForJavaName(javaName: String): TlsVersion {
            // Protocol names are matched exactly and case-sensitively against the JSSE spellings;
            // any other name throws.
            return when (javaName) {
                "TLSv1.1" -> TlsVersion.TLS_1_1
                "TLSv1.2" -> TlsVersion.TLS_1_2
                "TLSv1.3" -> TlsVersion.TLS_1_3
                "TLSv1" -> TlsVersion.TLS_1_0
                "SSLv3" -> TlsVersion.SSL_3_0
                else -> throw IllegalArgumentException("Unexpected TLS version: $javaName")
            }
        }

        // Gets the result of a finished future, retrying on interruption and restoring the interrupt flag afterwards
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getDone(future: Future<*>): Any? {
            // Requiring completion up front means get never waits for a result; a future that is
            // not done throws IllegalStateException instead.
            if (!future.isDone) {
                throw IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future))
            }
            var interrupted = false
            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (e: InterruptedException) {
                        // get is retried after each interrupt. The flag is restored in finally,
                        // whether get returns or throws ExecutionException, so the caller still
                        // sees the interruption.
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readText(reader: Reader): String {
            val writer = StringWriter()
            // Copies in 8192-char chunks until read returns -1; a read of 0 just loops again. The
            // reader is left open.
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun saturatedCast(value: Long): Int {
            // Clamps instead of throwing as checkedCast does: 3000000000 gives Int.MAX_VALUE, and
            // -3000000000 gives Int.MIN_VALUE.
            if (value > Int.MAX_VALUE) {
                return Int.MAX_VALUE
            }
            if (value < Int.MIN_VALUE) {
                return Int.MIN_VALUE
            }
            return value.toInt()
        }

        @JvmStatic
        fun step(progression: IntProgression, step: Int): IntProgression {
            val isPositive = step > 0
            if (!isPositive) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            // The step takes the progression's direction, e.g. step 2 on a progression with step
            // -1 becomes -2.
            val signedStep = if (progression.step <= 0) -step else step
            // first is kept and last is recomputed to the final reachable element: 10 downTo 1
            // with step 4 gives 10, 6, 2.
            return IntProgression.fromClosedRange(progression.first, progression.last, signedStep)
        }

        @JvmStatic
        fun throwOnFailure(result: Any?) {
            // Non-Result values and successful Results pass without effect; only a failed Result
            // rethrows its stored exception.
            if (result is Result<*>) {
                result.exceptionOrNull()?.let { throw it }
            }
        }

        @JvmStatic
        fun toIntArray(collection: Collection<*>): IntArray {
            // Each element is cast to Number and truncated by toInt, so a Double 2.9 becomes 2 and
            // a non-Number element fails the cast.
            val values = collection.toTypedArray()
            val result = IntArray(values.size)
            for (i in values.indices) {
                result[i] = (values[i] as Number).toInt()
            }
            return result
        }

        // XORs every remaining byte under the cursor with the key, repeating the key as needed
        @JvmStatic
        fun xorWithKey(cursor: Buffer.UnsafeCursor, key: ByteArray) {
            val keyLength = key.size
            var keyIndex = 0
            do {
                val data = cursor.data
                var position = cursor.start
                val limit = cursor.end
                if (data != null) {
                    while (position < limit) {
                        // keyIndex carries across segments, so the key resumes where the previous
                        // segment stopped. With a 3-byte key and a 5-byte segment, key indices
                        // 0,1,2,0,1 are used and the next segment starts at index 2.
                        val index = keyIndex % keyLength
                        data[position] = (data[position].toInt() xor key[index].toInt()).toByte()
                        position++
                        keyIndex = index + 1
                    }
                }
                // The next seek targets the byte just past the current segment. An offset of -1
                // means the cursor was not yet positioned, so seeking starts at 0. seek returns -1
                // once past the end, which ends the loop.
                val offset = cursor.offset
                val buffer = cursor.buffer!!
                // A cursor already sitting at the end of the buffer has nothing to process and
                // raises IllegalStateException.
                if (offset == buffer.size) {
                    throw IllegalStateException("no more bytes")
                }
            } while (cursor.seek(if (offset == -1L) 0L else offset + (cursor.end - cursor.start)) != -1)
        }

        @JvmStatic
        fun until(start: Int, end: Int): IntRange {
            // end is exclusive, so until(2, 5) is 2..4. At Int.MIN_VALUE, subtracting 1 would wrap
            // around, so an empty range is returned instead.
            if (end <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, end - 1)
        }
    }
}
