// Stand-in for the Specto SDK's SpectoUrlGroups (dev.specto.android.core, not on Maven Central): the
// URL groups of the configuration; plain, network calls are not traced here.
package dev.specto.android.core

class SpectoUrlGroups private constructor() {
    class Builder {
        fun build() = SpectoUrlGroups()
    }
}
