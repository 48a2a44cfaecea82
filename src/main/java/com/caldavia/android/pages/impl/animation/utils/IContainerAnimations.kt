package com.caldavia.android.pages.impl.animation.utils

/**
 * Each container type supplies its own; RootContainer returns null, so the root runs none of
 * these.
 */
interface IContainerAnimations {
    /**
     * Animates a page being added over the current one
     */
    fun animatePageAdded(ap: AnimationPackage, animateAppearance: Boolean, showOverlay: Boolean)

    /**
     * Animates a page being removed and the next page in the stack being shown
     */
    fun animatePageDeleted(ap: AnimationPackage, animateDisappearance: Boolean)

    fun setRunJs(runJs: Boolean)
}
