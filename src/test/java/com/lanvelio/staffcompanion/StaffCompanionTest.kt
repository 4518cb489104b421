/*
 * Robolectric tests for MainActivity and the tracking service against a local HTTPS portal. Each
 * test gets a fresh MockWebServer on port 443, using a self-signed certificate that the default
 * HttpsURLConnection factory is made to trust. Helpers grant permissions, click buttons and
 * capture the service intent that is started. They also build the service from that intent and
 * simulate a GPS fix. Tests check the permission flow, page-driven start and stop, the requests
 * posted with their cookies, and the answers to WebView geolocation prompts.
 */
package com.lanvelio.staffcompanion

import android.Manifest.permission.*
import android.content.Intent
import android.location.*
import android.webkit.*
import android.widget.TextView
import com.lanvelio.staffcompanion.location.LocationForegroundService
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * These must match the action strings the service compares against.
 */
private const val START = "com.lanvelio.staffcompanion.action.START"
private const val STOP = "com.lanvelio.staffcompanion.action.STOP"

@RunWith(RobolectricTestRunner::class)
class StaffCompanionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = MockWebServer()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The activity is created lazily, so a test can grant permissions before its
     * create-start-resume setup runs.
     */
    private val activity by lazy { controller.setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.staffWebView) }

    private fun grant(permission: String) = shadowOf(app).grantPermissions(permission)
    private fun started() = shadowOf(app).nextStartedService
    /**
     * Returns the next intent the click started as a service, or null if none was started.
     */
    private fun press(button: Int) = activity.findViewById<TextView>(button).performClick().let { started() }

    private fun serviceFor(intent: Intent) =
        Robolectric.buildService(LocationForegroundService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * Simulates a fix at 1.5, 2.5 and idles the main looper so the listener runs; returns the
     * posted request, or null after 2 s.
     */
    private fun fixPosted(): RecordedRequest? {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.simulateLocation(Location("gps").apply { latitude = 1.5; longitude = 2.5 })
        shadowOf(app.mainLooper).idle()
        return portal.takeRequest(2, SECONDS)
    }

    @Before
    fun startPortal() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.staffportal.example").build()
        // The same certificate serves the server and is trusted by the client, and setting the
        // default factory makes the service's connections accept it.
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
        portal.useHttps(tls.sslSocketFactory(), false)
        (portal.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        portal.start(443)
    }

    @After
    fun stopPortal() = portal.shutdown()

    @Test
    fun opensThePortalInAConfiguredWebView() {
        assertEquals(AppConfig.STAFF_PORTAL_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.userAgentString.endsWith(" ExampleStaffCompanion/1.0"))
    }

    @Test
    fun asksForPermissionsAndShowsThemInTheStatus() {
        grant(POST_NOTIFICATIONS)
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.status_idle), status.text)
        grant(ACCESS_COARSE_LOCATION)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.status_tracking), status.text)
    }

    @Test
    fun startButtonPostsFixesAndHeartbeatWithTheSessionCookie() {
        // Before any location permission is granted, the start button starts no service.
        assertNull(press(R.id.startTrackingButton))
        grant(ACCESS_FINE_LOCATION)
        CookieManager.getInstance().setCookie(AppConfig.WEBAPP_BASE_URL, "session=abc")
        val start = press(R.id.startTrackingButton)!!
        // A second START must not add another heartbeat; otherwise the second recorded request
        // would be a heartbeat instead of the fix.
        val service = serviceFor(start).apply { onStartCommand(start, 0, 2) }
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val requests = listOf(portal.takeRequest(2, SECONDS)!!, fixPosted()!!)
        assertEquals(listOf("/driver/heartbeat", "/update-bus-location"), requests.map { it.path })
        assertEquals(listOf("session=abc", "session=abc"), requests.map { it.getHeader("Cookie") })
        // Checks the body prefix, which relies on the key order the fix was built in.
        assertTrue(requests[1].body.readUtf8().startsWith("{\"latitude\":1.5,\"longitude\":2.5,"))
    }

    @Test
    fun stopButtonEndsTrackingAndUntrackedServicesStopHarmlessly() {
        val stop = press(R.id.stopTrackingButton)!!
        val start = Intent(stop).setAction(START)
        assertEquals(STOP, stop.action)
        // STOP ends the service directly, and START also ends it here because no location
        // permission is granted yet.
        for (intent in listOf(stop, start)) assertTrue(shadowOf(serviceFor(intent)).isStoppedBySelf)
        grant(ACCESS_FINE_LOCATION)
        val service = serviceFor(start)
        // With fine location granted, START posts the first heartbeat immediately.
        assertNotNull(portal.takeRequest(2, SECONDS))
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // After STOP, the listener has been removed, so a simulated fix posts nothing.
        assertNull(fixPosted())
    }

    @Test
    fun portalPagesStartTrackingAndLoginOrLogoutPagesStopIt() {
        grant(ACCESS_FINE_LOCATION)
        val actions = listOf("", "/login", "/logout").map { webView.webViewClient.onPageFinished(null, AppConfig.STAFF_PORTAL_URL + it); started().action }
        assertEquals(listOf(START, STOP, STOP), actions)
    }

    @Test
    fun pageScriptStartsAndStopsTracking() {
        val bridge = shadowOf(webView).getJavascriptInterface("StaffNative") as WebAppBridge
        bridge.startBackgroundTracking()
        assertEquals(START, started().action)
        bridge.stopBackgroundTracking()
        assertEquals(STOP, started().action)
        // A URL outside the portal is not loaded in the WebView.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://o.example"))
    }

    @Test
    fun pageGeolocationFollowsTheAppPermissionAndIsNotRetained() {
        val answers = mutableListOf<Boolean>()
        // There are two prompts for the web app origin and one for another origin, and coarse
        // location is granted after the first. This gives deny, allow, deny, and retain is always
        // false.
        for (origin in List(2) { AppConfig.WEBAPP_BASE_URL } + "https://o.example") {
            webView.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, retain -> answers += listOf(allow, retain) }
            grant(ACCESS_COARSE_LOCATION)
        }
        assertEquals(listOf(false, false, true, false, false, false), answers)
    }
}
