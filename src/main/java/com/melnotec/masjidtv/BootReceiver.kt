package com.melnotec.masjidtv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the TV UI when the device boots. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Just bring the app back on screen after reboot.
        val back = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Launch failures are swallowed so the receiver never crashes; NEW_TASK is required
        // outside an activity.
        runCatching { context.startActivity(back) }
    }
}
