/*
 * Registers itself for pinpad status broadcasts as soon as it is built. On the first broadcast
 * reporting the off status, it unregisters itself and runs onTurnedOff once.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.ContextCompat

internal class PinpadOffListenerV2Impl(context: Context, val onTurnedOff: () -> Unit) : BroadcastReceiver(),
    PinpadOffListenerV2 {

    init {
        // From Android 13 on, the receiver is registered as not exported, so other apps cannot
        // deliver this broadcast to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                context, this, IntentFilter(ACTION_PINPAD_STATUS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(this, IntentFilter(ACTION_PINPAD_STATUS_CHANGED))
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing status extra defaults to Int.MAX_VALUE, which never equals STATUS_OFF, so only
        // an explicit 0 triggers the shutdown.
        if (intent != null && intent.action == ACTION_PINPAD_STATUS_CHANGED &&
            intent.getIntExtra(EXTRA_PINPAD_STATUS, Int.MAX_VALUE) == STATUS_OFF
        ) {
            context.unregisterReceiver(this)
            onTurnedOff.invoke()
        }
    }

    companion object {
        private const val ACTION_PINPAD_STATUS_CHANGED = "android.intent.action.PINPAD_STATUS_CHANGED"
        private const val EXTRA_PINPAD_STATUS = "status"
        private const val STATUS_OFF = 0
    }
}
