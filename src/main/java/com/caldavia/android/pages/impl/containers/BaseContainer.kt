package com.caldavia.android.pages.impl.containers

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.pagelets.ManageQbfs
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

import java.util.EmptyStackException
import java.util.Locale
import java.util.Stack

/**
 * Pages Container for QBasefragments
 * These objects store internal stacks of BasePagelets; each pagelet's QbfViewWrapper is
 * added to the container's content hook.
 *
 * Containers also hold the layouts that they are associated with.
 */
abstract class BaseContainer(
    /**
     * The QBaseActivity hosting this container.
     */
    protected var mQba: QBaseActivity,
    val containerStackManager: ContainerStackManager
) : FrameLayout(mQba) {
    /**
     * All of the BasePagelets for this container
     */
    protected var mBasePageletStack: Stack<BasePagelet>
    /**
     * May be null. Adding and removing pagelets still updates the stack, but no view is added or
     * removed.
     */
    protected var mContentHook: ViewGroup? = null

    /**
     * @return The type of this container
     */
    var containerType: ContainerType? = null
        protected set

    open fun runCreateTasks(basePagelet: BasePagelet?) {}

    /**
     * Called when a pagelet is destroyed.
     *
     * @param bp The pagelet
     */
    open fun runDestroyTasks(bp: BasePagelet?) {}

    /**
     * Save any instance state.
     *
     * @param savedInstanceState The bundle to save into
     */
    open fun saveInstanceState(savedInstanceState: Bundle?) {}

    /**
     * Reapplies any saved state for BasePages and fragments back to this container.
     *
     * @param bp (bp) the basePagelet to load the information from
     */
    open fun runDisplayTasks(bp: BasePagelet?) {
        // Runs without reset; the two-argument overload does nothing unless a subclass overrides
        // it.
        reapplyContainerStateFromPagelet(bp)
    }


    /**
     * Pushes the pagelet onto the stack and adds its QbfViewWrapper to the content hook
     *
     * @param basePagelet The pagelet to be pushed
     */
    open fun addPagelet(basePagelet: BasePagelet) {
        // The container is set before the view is added and the pagelet pushed. After the push it
        // is the top pagelet.
        basePagelet.container = (this)
        mContentHook?.addView(basePagelet.qbfViewWrapper)
        mBasePageletStack.push(basePagelet)
    }

    /**
     * Remove input pagelet from the stack and its QbfViewWrapper from the content hook, then detach its fragment
     *
     */
    open fun removePagelet(pagelet: BasePagelet) {
        // Removes by equality from any position, not only the top. The fragment is detached last,
        // after its view has left the hook.
        mBasePageletStack.remove(pagelet)
        pagelet.container = (null)
        if (mContentHook != null) {
            mContentHook!!.removeView(pagelet.qbfViewWrapper)
        }
        ManageQbfs.detachQbf(mQba, pagelet.qbf)
    }

    /**
     *
     * @return the number of BasePages in the container
     */
    val pageletCount: Int
        get() = mBasePageletStack.size

    /**
     *
     * @param index the index to get the page from
     * @return the BasePage at the given index passed, or null if that index does not exist
     */
    fun getPagelet(index: Int): BasePagelet? {
        // Index 0 is the first pagelet pushed. Negative or too-large indexes log a fatal error and
        // give null instead of throwing.
        return try {
            mBasePageletStack[index]
        } catch (e: IndexOutOfBoundsException) {
            QLog.fatal(
                TAG,
                String.format(Locale.US, "getPagelet(): index out-of-bounds: %d", index)
            )
            null
        }
    }

    /**
     *
     * @return The top pagelet of the pagelet stack
     */
    fun peekTopPagelet(): BasePagelet? {
        return try {
            // An empty stack logs a fatal error and gives null. Callers such as AnimationPackage
            // then hold a null pagelet.
            mBasePageletStack.peek()
        } catch (e: EmptyStackException) {
            QLog.fatal(
                TAG,
                String.format(
                    Locale.US,
                    "peekTopPagelet() is called with stack size=%d",
                    mBasePageletStack.size
                ),
                e
            )
            null
        }
    }

    /**
     *
     * @return The pagelet below the pagelet at the top of the stack
     */
    fun peekUnderlyingPagelet(): BasePagelet? {
        return if (mBasePageletStack.size > 1) {
            // The second from the top; with 3 pagelets that is index 1. Fewer than 2 logs a fatal
            // error and gives null.
            mBasePageletStack[mBasePageletStack.size - 2]
        } else {
            QLog.fatal(
                TAG, String.format(
                    Locale.US,
                    "peekUnderlyingPagelet(): not available [stack size=%d]",
                    mBasePageletStack.size
                )
            )
            null
        }
    }

    /**
     * The top pagelet's fragment, or null when the stack is empty.
     */
    val activeQbf: QBaseFragment?
      get() = if (!mBasePageletStack.isEmpty()) mBasePageletStack.peek().qbf else null

    /**
     * Only pops the stack. Unlike removePagelet, it leaves the view in the content hook, keeps the
     * pagelet's container and does not detach the fragment.
     */
    fun popActiveQbf(): QBaseFragment? {
        return if (!mBasePageletStack.isEmpty()) {
            mBasePageletStack.pop().qbf
        } else {
            null
        }
    }

    /**
     * Null when the stack is empty or the top fragment is not a QWebViewFragment.
     */
    val activeQwvf: QWebViewFragment?
        get() = activeQbf as? QWebViewFragment

    /**
     * @return abstract, each container type will define its own toastcontainer
     */
    abstract val toastContainer: View?

    fun reapplyContainerStateFromPagelet(bp: BasePagelet?) {
        reapplyContainerStateFromPagelet(bp, false)
    }

    /**
     * @return null by default, container types may define their own container
     */
    open val container: ViewGroup?
        get() = null

    /**
     * @return the layout of this container
     */
    val layout: ViewGroup?
        get() = containerLayout

    /**
     * Does nothing by default; subclasses decide what to restore and what reset means.
     */
    open fun reapplyContainerStateFromPagelet(bp: BasePagelet?, reset: Boolean) {}

    abstract val containerAnimations: IContainerAnimations?

    companion object {
        private val TAG = QUtil.makeTagName(
            BaseContainer::class.java
        )
    }

    // the inflated layout of the container
    var containerLayout: ViewGroup? = null
        protected set

    init {
        mBasePageletStack = Stack()
        // The view tag is the runtime subclass name, e.g. "RootContainer".
        tag = javaClass.simpleName
    }
}
