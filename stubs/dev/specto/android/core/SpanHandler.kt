// Stand-in for the Specto SDK's span handles (dev.specto.android.core, not on Maven Central): ending a
// handle ends the span it was started for.
package dev.specto.android.core

interface SpanAnnotationHandler

fun interface SpanHandler : SpanAnnotationHandler {
    fun end()
}
