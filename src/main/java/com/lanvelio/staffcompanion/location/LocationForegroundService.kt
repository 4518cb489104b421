/*
 * Runs tracking as a foreground service, driven by START and STOP intent actions. START shows the
 * notification, picks a location provider for each granted location permission and registers this
 * service as their listener. It also schedules a heartbeat every 60 seconds. Each fix is turned
 * into JSON and posted to the portal with the WebView's session cookie. Heartbeats and fix posts
 * share one worker thread, so they run one at a time. STOP undoes the registration and the
 * heartbeat, then ends the service.
 */
package com.lanvelio.staffcompanion.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.webkit.CookieManager
import com.lanvelio.staffcompanion.AppConfig
import com.lanvelio.staffcompanion.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Posts the bus position and a heartbeat to the portal while tracking. */
class LocationForegroundService : Service(), LocationListener {

    /**
     * Requests run one at a time, in the order they were submitted, away from the main thread
     * where location callbacks arrive.
     */
    private val network = Executors.newSingleThreadScheduledExecutor()
    /**
     * Non-null only while tracking; startTracking checks it so a repeated START neither registers
     * the listener twice nor adds a second heartbeat.
     */
    private var heartbeat: ScheduledFuture<*>? = null

    override fun onBind(intent: Intent?) = null

    override fun onDestroy() {
        // Under the executor's default policy, the periodic heartbeat is cancelled here, while
        // one-off posts already queued still run.
        network.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is ignored, and START_NOT_STICKY keeps the system from
        // restarting the service with no intent.
        when (intent?.action) {
            "com.lanvelio.staffcompanion.action.START" -> startTracking()
            "com.lanvelio.staffcompanion.action.STOP" -> stopTracking()
        }
        return START_NOT_STICKY
    }

    private fun startTracking() {
        val channel = NotificationChannel("tracking", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.notification_channel_desc)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // Answers startForegroundService, even when tracking is then refused.
        startForeground(1, Notification.Builder(this, channel.id)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build())
        // Keeps only the providers whose permission is granted: coarse alone gives just
        // NETWORK_PROVIDER, and both permissions give GPS and network.
        val providers = mapOf(
            Manifest.permission.ACCESS_FINE_LOCATION to LocationManager.GPS_PROVIDER,
            Manifest.permission.ACCESS_COARSE_LOCATION to LocationManager.NETWORK_PROVIDER
        ).filterKeys { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.values
        // With neither permission, the service leaves the foreground state it just entered and
        // stops itself.
        if (providers.isEmpty()) {
            stopTracking()
        } else if (heartbeat == null) {
            val locationManager = getSystemService(LocationManager::class.java)
            // Updates come at most every 10 s, with no distance threshold; without a looper
            // argument, callbacks arrive on this (main) thread's looper.
            providers.forEach { locationManager.requestLocationUpdates(it, 10_000L, 0f, this) }
            // An initial delay of 0 sends the first heartbeat at once, and then one every 60 s.
            heartbeat = network.scheduleAtFixedRate({ post(AppConfig.HEARTBEAT_URL, "{}") }, 0, 60, TimeUnit.SECONDS)
        }
    }

    private fun stopTracking() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        // Passing false lets a post that is already running finish.
        heartbeat?.cancel(false)
        heartbeat = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        val fix = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy)
            .put("speed", location.speed)
            .put("bearing", location.bearing)
        network.execute { post(AppConfig.UPDATE_LOCATION_URL, fix.toString()) }
    }

    private fun post(url: String, json: String) {
        // Any failure is swallowed and the post is dropped without a retry; this also keeps a
        // thrown exception from cancelling the periodic heartbeat.
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Reuses the WebView's cookie for the web app, so requests carry the logged-in
                // session; no header is sent when there is no cookie.
                CookieManager.getInstance().getCookie(AppConfig.WEBAPP_BASE_URL)?.let { setRequestProperty("Cookie", it) }
                outputStream.use { it.write(json.toByteArray()) }
                // Reading the response code makes the request complete; the value itself is
                // discarded.
                responseCode
                disconnect()
            }
        }
    }
}
