// Stand-in for the Specto SDK's object graph (dev.specto.android.core.internal.graph, not on Maven
// Central): the graph InitTask sets up, holding the controller; null until then.
package dev.specto.android.core.internal.graph

import dev.specto.android.core.internal.controller.Controller

internal interface Graph

internal class DefaultGraph(val controller: Controller) : Graph

internal var nullableGraph: Graph? = null
