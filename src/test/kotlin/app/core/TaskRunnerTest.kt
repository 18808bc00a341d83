/*
 * Checks that TaskRunner of kind 6 recreates a live activity but leaves a finishing one in place.
 */
package app.core

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    @Test
    fun recreatesALiveActivityOnly() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val first = controller.get()
        TaskRunner(6, first).run()
        // Idling the main looper runs the work that TaskRunner posted.
        shadowOf(Looper.getMainLooper()).idle()
        val second = controller.get()
        // Recreation puts a new instance in the controller.
        assertNotSame(first, second)

        second.finish()
        TaskRunner(6, second).run()
        shadowOf(Looper.getMainLooper()).idle()
        // After finish(), the controller still holds the same instance, so nothing was recreated.
        assertSame(second, controller.get())
    }
}
