/*
 * Hosts the staff portal in a WebView and drives a location foreground service from it. onCreate
 * sets up the WebView, asks for permissions and loads the portal. Tracking then starts or stops
 * through the buttons, through page loads seen in onPageFinished, or through page scripts calling
 * the StaffNative bridge. The buttons and page loads go through startTracking, which sends START
 * only once a location permission is held. The status label is recomputed after those steps.
 */
package com.lanvelio.staffcompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lanvelio.staffcompanion.location.LocationForegroundService

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var statusText: TextView

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires; the callback only refreshes the label and does not start tracking.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            updateStatus()
        }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.staffWebView)
        statusText = findViewById(R.id.statusText)

        val startButton = findViewById<Button>(R.id.startTrackingButton)
        val stopButton = findViewById<Button>(R.id.stopTrackingButton)

        configureWebView()
        requestRuntimePermissionsIfNeeded()

        startButton.setOnClickListener {
            startTracking()
        }

        stopButton.setOnClickListener {
            stopTracking()
        }

        updateStatus()
        // Loaded last, after settings, clients and the bridge are installed, so the first page is
        // already host-filtered and can call StaffNative.
        webView.loadUrl(AppConfig.STAFF_PORTAL_URL)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the label on return, for instance after the user changed permissions in system
        // settings.
        updateStatus()
    }

    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            userAgentString = "$userAgentString ExampleStaffCompanion/1.0"
        }

        // Host of the base URL; the geolocation prompt and the navigation filter both compare
        // against it, so a URL whose host differs or is absent counts as foreign.
        val portalHost = Uri.parse(AppConfig.WEBAPP_BASE_URL).host
        webView.addJavascriptInterface(WebAppBridge(this), "StaffNative")

        // Besides the permission check below, geolocation is granted only when the requesting
        // origin's host equals portalHost.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants portal pages geolocation only while the app holds a location permission. Passing
                // false means the answer is not remembered for later requests.
                callback?.invoke(origin, hasLocationPermission() && Uri.parse(origin).host == portalHost, false)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Pages on other hosts are not loaded, so their scripts never reach StaffNative.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = Uri.parse(url).host != portalHost

            // Matching is by substring: a URL with /driver/login also contains /driver, so
            // isStaffPortal is true, the start branch is skipped because isLogin is set, and the
            // stop branch runs. Any other page containing /driver starts tracking on every load
            // while a location permission is held.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val currentUrl = url.orEmpty()
                val isStaffPortal = currentUrl.contains("/driver")
                val isLogin = currentUrl.contains("/driver/login")
                val isLogout = currentUrl.contains("/driver/logout")

                if (isStaffPortal && !isLogin && !isLogout && hasLocationPermission()) {
                    startTracking()
                }

                if (isLogout || isLogin) {
                    stopTracking()
                }
            }
        }
    }

    /**
     * Prompts only for what is missing: location when neither fine nor coarse is held,
     * notifications on Android 13 and later when not granted; the battery request is sent on every
     * call.
     */
    private fun requestRuntimePermissionsIfNeeded() {
        val locationPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (!hasLocationPermission()) {
            locationPermissionLauncher.launch(locationPermissions)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Ask for exemption from battery optimization; failures (e.g. no handling activity) are ignored
        val powerManagerIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        runCatching { startActivity(powerManagerIntent) }
    }

    /**
     * Either grant is enough, so coarse-only access counts as having location permission.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Without permission it only prompts and returns; a later grant does not resume this call, so
     * tracking starts on the next button press or portal page load.
     */
    private fun startTracking() {
        if (!hasLocationPermission()) {
            requestRuntimePermissionsIfNeeded()
            return
        }

        val intent = Intent(this, LocationForegroundService::class.java).apply {
            action = "com.lanvelio.staffcompanion.action.START"
        }
        ContextCompat.startForegroundService(this, intent)
        updateStatus()
    }

    private fun stopTracking() {
        val intent = Intent(this, LocationForegroundService::class.java).apply {
            action = "com.lanvelio.staffcompanion.action.STOP"
        }
        // The stop request is delivered as a STOP action intent through startService rather than
        // by calling stopService.
        startService(intent)
        updateStatus()
    }

    /**
     * The label depends only on location permission: fine or coarse granted shows status_tracking,
     * otherwise status_idle.
     */
    private fun updateStatus() {
        statusText.text = if (hasLocationPermission()) {
            getString(R.string.status_tracking)
        } else {
            getString(R.string.status_idle)
        }
    }
}
