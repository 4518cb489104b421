/*
 * Gives portal page scripts two calls that send START or STOP action intents to
 * LocationForegroundService, the same intents MainActivity sends.
 */
package com.lanvelio.staffcompanion

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import com.lanvelio.staffcompanion.location.LocationForegroundService

class WebAppBridge(private val context: Context) {

    @JavascriptInterface
    fun startBackgroundTracking() {
        val intent = Intent(context, LocationForegroundService::class.java).apply {
            action = "com.lanvelio.staffcompanion.action.START"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    @JavascriptInterface
    fun stopBackgroundTracking() {
        val intent = Intent(context, LocationForegroundService::class.java).apply {
            action = "com.lanvelio.staffcompanion.action.STOP"
        }
        context.startService(intent)
    }
}
