/*
 * Sets up MainActivity under Robolectric and prints the title, the status, the texts of both
 * buttons and the URL the WebView last loaded, without asserting anything.
 */
package com.lanvelio.staffcompanion

import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The start: prints what MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        listOf(R.id.titleText, R.id.statusText, R.id.startTrackingButton, R.id.stopTrackingButton).forEach { println(activity.findViewById<TextView>(it).text) }
        println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.staffWebView)).lastLoadedUrl)
    }
}
