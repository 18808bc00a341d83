/*
 * Pairs a LifecycleOwner, kept as a public property, with an observer that receives lifecycle
 * events through onStateChanged.
 */
package app.kiosk.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class KioskLifecycleObserver(val owner: LifecycleOwner) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {}
}
