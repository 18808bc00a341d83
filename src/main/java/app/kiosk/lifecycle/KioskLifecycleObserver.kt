package app.kiosk.lifecycle

import E1.k

import androidx.lifecycle.q_2
import androidx.lifecycle.s_2

class KioskLifecycleObserver(val owner: k) : q_2 {
    /**
     * Every lifecycle event is ignored, so registering this observer changes nothing.
     */
    override fun a(source: s_2, event: androidx.lifecycle.k) {}
}
