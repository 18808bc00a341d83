/*
 * Receives PackageInstaller status broadcasts: success is logged, a pending user action starts the
 * system confirmation activity from the attached intent, and any other status is logged with its
 * message.
 */
package com.telrano.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -999 stands in when the status extra is absent and falls through to the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Install completed successfully")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // System requires user confirmation — show the install dialog
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirmIntent != null) {
                    // A receiver has no activity context, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Log.i(TAG, "Install requires user confirmation; launching system dialog")
                    context.startActivity(confirmIntent)
                } else {
                    Log.w(TAG, "STATUS_PENDING_USER_ACTION but no EXTRA_INTENT")
                }
            }
            else -> {
                Log.w(TAG, "Install status=$status message=$message")
            }
        }
    }

    companion object {
        /**
         * Logs from this receiver appear under the tag UpdateChecker, not under the class name.
         */
        private const val TAG = "UpdateChecker"
    }
}
