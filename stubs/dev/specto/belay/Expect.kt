// Stand-in for Belay (dev.specto.belay), the expectation library of the Specto SDK (not on Maven Central):
// an Expect checks conditions, hands each failure to its global handler, and with the Return handler a
// failed check also leaves the block.
package dev.specto.belay

class FailedExpectationException(message: String) : RuntimeException(message)

fun interface GlobalExpectationHandler {
    fun handleFail(exception: FailedExpectationException)
}

/** Handler for [Expect.invoke]: a failed check leaves the block. */
object Return

class Expect(val onGlobalFail: GlobalExpectationHandler) {

    fun fail(message: String) = onGlobalFail.handleFail(FailedExpectationException(message))

    operator fun invoke(handler: Return, block: ExpectationReceiver.() -> Unit) {
        try {
            ExpectationReceiver(this).block()
        } catch (e: ReturnFromBlock) {
            // a check failed: the rest of the block is skipped
        }
    }
}

class ExpectationReceiver internal constructor(private val expect: Expect) {
    internal fun fail(message: String): Nothing {
        expect.fail(message)
        throw ReturnFromBlock()
    }
}

internal class ReturnFromBlock : RuntimeException(null, null, false, false)

fun ExpectationReceiver.isTrue(value: Boolean, message: String) {
    if (!value) fail(message)
}

fun ExpectationReceiver.isFalse(value: Boolean, message: String) {
    if (value) fail(message)
}
