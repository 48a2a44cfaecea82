/*
 * Shows either the generic loading dots or the shimmer placeholder, depending on the type QHost
 * assigns to the current URL. The shimmer animates only while this container is VISIBLE. Both
 * children come from the assigned binding, so setUrl and setVisibility do nothing to them until
 * viewBinding is set.
 */
package com.caldavia.android.view.loading

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.caldavia.android.databinding.LoadingViewBinding
import com.caldavia.android.model.QHost

/**
 * QLoadingView is a view that contains and manages both the loading dots and the faux loading used while
 * content loads.
 */
class QLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var viewBinding: LoadingViewBinding? = null
        set(value) {
            field = value
            // This runs after field is assigned, so the FauxLoadingView found here is the one
            // inside value, and it receives its own nested binding.
            getFauxLoadingView()?.viewBinding = value?.fauxLoadingView
        }

    private var urlType: QHost.UrlType = QHost.UrlType.NONE

    private fun getFauxLoadingView(): FauxLoadingView? = viewBinding?.fauxLoadingView?.root

    private fun getLoadingDots(): LoadingDotsView? = viewBinding?.loadingDots

    /**
     * Consuming touches while visible keeps taps from reaching the content beneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Swallow the event so that it doesn't hit anything underneath
        return visibility == VISIBLE
    }

    fun updateShimmerGradient() {
        getFauxLoadingView()?.updateShimmerGradient()
    }

    fun setUrl(url: String?) {
        urlType = QHost.getTypeForUrl(url)
        updateVisibility()
    }

    override fun setVisibility(visibility: Int) {
        // super must run first, because updateVisibility reads the new visibility to decide
        // whether the shimmer starts or stops.
        super.setVisibility(visibility)
        updateVisibility()
    }

    private fun updateVisibility() {
        if (urlType == QHost.UrlType.NONE) {
            getLoadingDots()?.visibility = View.VISIBLE
            getFauxLoadingView()?.visibility = View.GONE
        } else {
            getLoadingDots()?.visibility = View.GONE
            getFauxLoadingView()?.let {
                it.setStyle(urlType.style)
                it.visibility = View.VISIBLE
                if (visibility == VISIBLE) {
                    it.setLoadingState(true)
                } else {
                    it.setLoadingState(false)
                }
            }
        }
    }
}
