package com.lanvelio.staffcompanion

import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity in Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = listOf(R.id.titleText, R.id.statusText, R.id.startTrackingButton, R.id.stopTrackingButton)
        texts.forEach { println(activity.findViewById<TextView>(it).text) }
        println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.staffWebView)).lastLoadedUrl)
    }
}
