/*
 * Names each speed metric; keyName is both store key and logged metric name.
 */
package com.caldavia.android.logging

enum class QSpeedMetric(val keyName: String) {
    LOGIN("login_speed"),
    NAVIGATION("navigation_speed"),
    SILO_SWITCH("silo_switch_speed")
}
