// Stand-in for the Specto SDK's test configuration (dev.specto.android.testing.shared, not on Maven
// Central): the local configuration a test harness may set before Specto.init; none by default.
package dev.specto.android.testing.shared

object TestConfiguration {
    var internalLocalConfiguration: InternalLocalConfiguration? = null
}

class InternalLocalConfiguration(val debug: Boolean, val enableIdlingResources: Boolean)
