/*
 * Decides, after the header has been measured, whether the action-view title can sit centered
 * between the close button on the start side and the button row on the end side, then rewrites the
 * RelativeLayout rules and margins of the title and its container to match. All work is posted to
 * a handler on the main looper. A missing view, a title that is not visible or an unexpected
 * layout-params type makes the posted work return without changing anything. Both layout-params
 * objects are edited in place and then assigned back to their views.
 */
package com.caldavia.android.util

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.caldavia.android.R
import kotlin.math.max

object ActionviewHeaderUtil {

    /**
     * TAG goes to both the handler and the runnable; a null header is checked only inside the
     * posted work.
     */
    fun adjustTitleWidth(TAG: String, header: View?) {
        QHandler(TAG, Looper.getMainLooper())
            .post(object : QRunnable(TAG) {
                override fun tryRun() {
                    if (header == null) return
                    val titleView = header.findViewById<TextView>(R.id.action_view_title) ?: return
                    val titleViewLayoutParams = titleView.layoutParams as? RelativeLayout.LayoutParams ?: return
                    if (titleView.visibility != View.VISIBLE) return
                    val container = header.findViewById<RelativeLayout>(R.id.action_view_title_container) ?: return
                    val containerLayoutParams = container.layoutParams as? RelativeLayout.LayoutParams ?: return
                    val leftButtonContainer = header.findViewById<FrameLayout>(R.id.actionview_close_button_container) ?: return
                    val leftButtonContainerLayoutParams = leftButtonContainer.layoutParams as? ViewGroup.MarginLayoutParams
                            ?: return
                    // Space reserved at the start is the close-button container's measured width
                    // plus both of its margins, e.g. 96 + 12 + 12 = 120 px.
                    val sideMargin = leftButtonContainer.width + leftButtonContainerLayoutParams.marginStart + leftButtonContainerLayoutParams.marginEnd
                    val rightButtonsContainer = header.findViewById<LinearLayout>(R.id.actionview_right_buttons) ?: return
                    val rightButtonsContainerLayoutParams = rightButtonsContainer.layoutParams as? ViewGroup.MarginLayoutParams
                            ?: return
                    val rightMargin = rightButtonsContainer.width + rightButtonsContainerLayoutParams.marginStart + rightButtonsContainerLayoutParams.marginEnd
                    val bounds = Rect()
                    var str = titleView.text.toString()
                    // Measures the tight pixel bounds of the whole title text in the view's
                    // current paint, so this is the width of the text and not of the TextView.
                    titleView.paint.getTextBounds(str, 0, str.length, bounds)
                    val titlePixelWidth = bounds.width()
                    val screenWidth = header.width
                    // Centering needs the same margin on both sides, so the larger of the two
                    // button areas is used for each side.
                    val horizontalMargin = max(sideMargin, rightMargin)
                    // Example: with header 1080, title 600 and margins 120 and 200, the check is
                    // 600 + 400 = 1000, which fits, so the title is centered with 200 on each
                    // side; an 800 px title needs 1200 and takes this branch. A header width of 0,
                    // as before layout, falls to the centered branch.
                    if (screenWidth != 0 && screenWidth < titlePixelWidth + 2 * horizontalMargin) {
                        // Title does not have enough room to be centered
                        containerLayoutParams.marginStart = sideMargin
                        containerLayoutParams.marginEnd = rightMargin
                        // The title is pinned to the parent start when the start reservation is
                        // wider, otherwise to the end; with margins 120 and 200 it goes to the
                        // end.
                        if (sideMargin > rightMargin) {
                            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                            titleViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                        } else {
                            titleViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                            titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                        }
                        titleViewLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                        containerLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                    } else {
                        // Enough room: center the title with equal margins on both sides
                        containerLayoutParams.marginStart = horizontalMargin
                        containerLayoutParams.marginEnd = horizontalMargin
                        containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                        titleViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                        titleViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                        titleViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                    }
                    // Assigning the params back makes each view request a new layout after the
                    // in-place edits.
                    titleView.layoutParams = titleViewLayoutParams
                    container.layoutParams = containerLayoutParams
                }
            })
    }
}
