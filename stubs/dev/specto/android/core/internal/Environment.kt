// Stand-in for the Specto SDK's Environment (dev.specto.android.core.internal, not on Maven Central):
// the environment named by the app's dev.specto.ENVIRONMENT metadata.
package dev.specto.android.core.internal

internal enum class Environment(val id: String) {
    PRODUCTION("production")
}
