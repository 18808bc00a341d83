package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

/** Puts a screen-capturing service in the foreground, typed as media projection where the API has types. */
object ForegroundServiceHelper {
    const val NOTIFICATION_ID = 4711

    fun start(service: Service, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }
}
