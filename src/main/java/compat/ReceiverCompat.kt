package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** Registers [receiver] for [filter], not exported to other apps (system broadcasts still arrive). */
fun Context.registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
