// Stand-in for the Specto SDK's MergedLocalConfiguration (dev.specto.android.core.internal.configuration,
// not on Maven Central): the app's SpectoConfiguration merged with a test harness's local configuration.
package dev.specto.android.core.internal.configuration

import dev.specto.android.core.SpectoConfiguration
import dev.specto.android.testing.shared.InternalLocalConfiguration

internal class MergedLocalConfiguration(
    configuration: SpectoConfiguration,
    internalConfiguration: InternalLocalConfiguration?
) {
    val traceStartup = configuration.traceStartup
    val debug = internalConfiguration?.debug ?: false
    val enableIdlingResources = internalConfiguration?.enableIdlingResources ?: false
}
