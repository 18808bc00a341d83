package app.kiosk

import androidx.customview.poolingcontainer.PoolingContainerListener

/** The listeners KioskUtils.clearViewTagState finds in a view's tag (poolingcontainer keeps its own holder private). */
class ViewTagListeners {
    val listeners = ArrayList<PoolingContainerListener>()
}
