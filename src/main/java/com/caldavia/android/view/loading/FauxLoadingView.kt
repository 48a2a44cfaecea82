/*
 * Forwards loading-state, style and gradient requests to the ShimmerView inside an assigned
 * binding. Until viewBinding is set, every call does nothing.
 */
package com.caldavia.android.view.loading

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.caldavia.android.databinding.FauxShimmerLayoutBinding

class FauxLoadingView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    /**
     * QLoadingView assigns this from its own binding. This view never inflates a layout itself.
     */
    var viewBinding: FauxShimmerLayoutBinding? = null

    private fun getShimmerView(): ShimmerView? = viewBinding?.shimmerView

    fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            getShimmerView()?.startShimmer()
        } else {
            getShimmerView()?.stopShimmer()
        }
    }

    fun setStyle(style: ShimmerView.ShimmerStyle) {
        getShimmerView()?.setStyle(style)
    }

    fun updateShimmerGradient() {
        getShimmerView()?.setupGradient()
    }
}
