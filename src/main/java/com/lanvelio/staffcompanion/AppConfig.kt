/*
 * Holds fixed portal addresses: the staff page MainActivity loads, the base whose host limits
 * navigation, and two further endpoints.
 */
package com.lanvelio.staffcompanion

object AppConfig {
    const val HEARTBEAT_URL = "https://www.staffportal.example/driver/heartbeat"
    const val UPDATE_LOCATION_URL = "https://www.staffportal.example/update-bus-location"
    const val STAFF_PORTAL_URL = "https://www.staffportal.example/driver"
    const val WEBAPP_BASE_URL = "https://www.staffportal.example"
}
