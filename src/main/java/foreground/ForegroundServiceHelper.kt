package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** Puts a screen-capturing service in the foreground, typed as media projection (foreground service types exist from Q). */
object ForegroundServiceHelper {
    const val NOTIFICATION_ID = 4711

    @RequiresApi(Build.VERSION_CODES.Q)
    fun start(service: Service, notification: Notification) =
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
}
