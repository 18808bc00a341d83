package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The started/resumed activity counts behind a process-wide lifecycle, as ProcessLifecycleOwner
 * keeps them privately; TaskRunner kind 1 is its delayed pause/stop check.
 */
class ProcessLifecycleCounters : LifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = true
    var stopSent = true
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
