package com.caldavia.android.pages.impl.animation.utils

import com.caldavia.android.debugging.QCrash
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.pagelets.BasePagelet

class AnimationPackage(val direction: Direction, val topContainer: BaseContainer, val bottomContainer: BaseContainer) {
    enum class Direction {
        ADD_PAGE,
        DEL_PAGE
    }

    enum class BoundaryType {
        INTRACONTAINER,
        INTERCONTAINER,
        ROOTFRAGMENT
    }

    /**
     * Pagelet that goes out of view: the underlying one when we add [Direction.ADD_PAGE],
     * the top one when we delete [Direction.DEL_PAGE]
     */
    var hiddenPagelet: BasePagelet? = null
        private set

    /**
     * Pagelet that comes into view: the top one when we add,
     * the underlying one when we delete
     */
    var shownPagelet: BasePagelet? = null
        private set

    var hiddenContainer: BaseContainer? = null
        private set

    init {
        var peekPageletFront: BasePagelet? = null
        var peekPageletBack: BasePagelet? = null
        // boundaryType is a getter over the constructor properties, so reading it here works even
        // though it is declared below. It is recomputed on every read, so later reads follow the
        // containers' current pagelet counts.
        when (boundaryType) {
            BoundaryType.INTERCONTAINER -> {
                peekPageletFront = topContainer.peekTopPagelet()
                peekPageletBack = bottomContainer.peekTopPagelet()
            }
            BoundaryType.INTRACONTAINER -> {
                peekPageletFront = topContainer.peekTopPagelet()
                peekPageletBack = topContainer.peekUnderlyingPagelet()
            }
            // Same pagelets as INTERCONTAINER: the top of each container, with the root as the
            // bottom one.
            BoundaryType.ROOTFRAGMENT -> {
                peekPageletFront = topContainer.peekTopPagelet()
                peekPageletBack = bottomContainer.peekTopPagelet()
            }
        }

        // Deleting hides the front pagelet and the top container. Adding hides the back pagelet
        // and the bottom container.
        if (direction == Direction.DEL_PAGE) {
            shownPagelet = peekPageletBack
            hiddenPagelet = peekPageletFront
            hiddenContainer = topContainer
        } else {
            shownPagelet = peekPageletFront
            hiddenPagelet = peekPageletBack
            hiddenContainer = bottomContainer
        }
    }

    /**
     * Find out where the change is occurring:
     * 1. within the top container (it holds more than one pagelet)
     * 2. against the root container
     * 3. between two different containers
     */
    val boundaryType: BoundaryType
        get() = if (topContainer.pageletCount > 1) {
            // Checked first, so a top container holding more than one pagelet counts as
            // intracontainer even when the bottom container is the root.
            BoundaryType.INTRACONTAINER
        } else if (bottomContainer.containerType == ContainerType.CT_ROOT) {
            BoundaryType.ROOTFRAGMENT
        } else if (topContainer != bottomContainer) {
            BoundaryType.INTERCONTAINER
        } else {
            // Reached only when both containers are the same one and it holds one pagelet, so
            // there is no second pagelet to animate against.
            QCrash.forceCrash("Illegal boundary type state: one container with one pagelet")
            BoundaryType.INTRACONTAINER
        }
}
