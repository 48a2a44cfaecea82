package com.caldavia.android.fragments.switcherfragment.smarttablayout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.QBaseFragment;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.util.QUtil;

/**
 * Listens for scroll changes and alters the SwitcherBar if necessary. Also takes care of the
 * animations when the SwitcherBar opens or shuts.
 */
public class StlccOnScrollChangedListener implements QWebView.OnScrollChangedListener {
    private static final String TAG = QUtil.makeTagName(StlccOnScrollChangedListener.class);

    // Minimum vertical scroll distance before the switcher bar is hidden or revealed.
    private int mDetectScrollDistance;

    /**
     * These hold -1 until the first scroll event, when init sets both to that y.
     */
    private int mBaseY = -1;
    private int mLastY = -1;
    /**
     * The bar starts OPEN and direction DOWN, so the first long enough downward scroll shuts it.
     */
    private DIRECTION mDir = DIRECTION.DOWN;
    private STATE mState = STATE.OPEN;
    private boolean mInit = false;
    private boolean mAnimating = false;
    private Resources mResources;
    private QBaseFragment mBaseFragment;
    private BottomView mBottomView;
    private TopView mTopView;
    private QTab mCsmType;

    public StlccOnScrollChangedListener(QBaseFragment frag, QTab csmType) {
        mResources = Quora.context.getResources();

        mDetectScrollDistance = mResources.getDimensionPixelSize(
            R.dimen.switcher_card_detect_scroll_distance);

        mBaseFragment = frag;
        mTopView = new TopView();
        mBottomView = new BottomView();
        mCsmType = csmType;
    }

    /**
     * Takes a vertical scroll change and determines whether it scrolled down and hid the
     * SwitcherBar or scrolled up and revealed it.
     */
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // init must run first so that mLastY holds a real position when the direction is compared.
        init(y);
        // change of direction detected
        if (changeDirection(y)) {
            return ;
        }

        scrollCheck(y);
    }

    /**
     * Sets the SwitcherBar to a new state when cards are used.
     */
    public void setSwitcherBarState(STATE state) {
        if (SmartTabLayoutUtils.useCards(mCsmType)) {
            setSwitcherBarStateScroll(state);
        }
    }

    /**
     * Sets the SwitcherBar to a new state, animating the views.
     */
     private void setSwitcherBarStateScroll(STATE state) {
        // Only a real change acts, so repeated requests for the current state do not restart the
        // animation on every scroll event.
        switch(mState) {
            case OPEN:
                if (state == STATE.SHUT) {
                    mState = STATE.SHUT;
                    // The top frame is re-anchored before the bottom view animates, so it fills
                    // the space as the cards collapse.
                    mTopView.expandTopFrame();
                    mBottomView.shut();
                }
                break;

            case SHUT:
                if (state == STATE.OPEN) {
                    mState = STATE.OPEN;
                    mTopView.contractTopFrame();
                    mBottomView.open();
                }
                break;
        }
    }

    /**
     * Executes before the scroll change. Initializes the baseY and lastY if this is the first time
     * and records the bottom view's height for the upcoming animations.
     */
    private void init(int y) {
        if (!mInit) {
            mInit = true;
            mBaseY = y;
            mLastY = y;

            // The height is read on the first scroll rather than in the constructor, because the
            // view may not be measured then.
            mBottomView.setHeight();
        }
    }

    /**
     * Determines if we changed direction of scroll. Also sets the mBaseY
     * and mLastY appropriately.
     */
    private boolean changeDirection(int y) {
        boolean outcome;

        switch (mDir) {
            case DOWN:
                // A smaller y means scrolling up; an equal y never counts as a turn.
                if (y < mLastY) {
                    outcome = true;
                    mBaseY = y;
                    mDir = DIRECTION.UP;
                } else {
                    outcome = false;
                }
                break;
            case UP:
                if (y > mLastY) {
                    outcome = true;
                    mBaseY = y;
                    mDir = DIRECTION.DOWN;
                } else {
                    outcome = false;
                }
                break;
            default:
                outcome = false;
        }
        // This is updated on every event, whether or not the direction turned.
        mLastY = y;

        return outcome;
    }

    /**
     * Checks to see if we scrolled far enough from the base Y to set a new state of the
     * SwitcherBar.
     */
    private void scrollCheck(int y) {
        // The comparison is strict: with a distance of 48 and a base of 100, y = 149 acts but 148
        // does not.
        if (Math.abs(y - mBaseY) > mDetectScrollDistance) {

            switch (mDir) {
                case DOWN:
                    setSwitcherBarState(STATE.SHUT);
                    break;
                case UP:
                    setSwitcherBarState(STATE.OPEN);
                    break;
            }
        }
    }

    class BottomView {
        private int mHeight;
        private View mBottomView;

        BottomView() {
            mHeight = 0;
            // The fragment's view must already exist when this listener is built.
            mBottomView = mBaseFragment.getView().findViewById
                (R.id.smart_tab_layout_cards_container);
        }

        // The view may not be sized yet, so the height is only recorded once it is known.
        void setHeight() {
            int baseHeight = mBottomView.getHeight();
            // Only the first non-zero height is kept; later size changes are ignored.
            if (mHeight == 0 && baseHeight != 0) {
                mHeight = baseHeight;
            }
        }

        void shut() {
            // While mHeight is 0 this animates 0 to 0, and onAnimationEnd tries to measure again.
            resize(mHeight, 0);
        }

        void open() {
            resize(0, mHeight);
        }

        private void resize(int start, int end) {
            ValueAnimator va = ValueAnimator.ofInt(start, end);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = mBottomView.getLayoutParams();
                    lp.height = val;
                    mBottomView.setLayoutParams(lp);
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimating = false;
                    // A height that is still unknown is measured again once an animation ends.
                    if (mHeight == 0) {
                        setHeight();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            va.setDuration(mResources.getInteger(R.integer.switcher_card_slide_animation_duration));
            va.start();
        }
    }

    class TopView {
        private View mTopView;

        TopView() {
            mTopView = mBaseFragment.getView().findViewById(R.id.switcher_viewpager);
        }

        private void expandTopFrame() {
            RelativeLayout.LayoutParams vpParams =
                (RelativeLayout.LayoutParams) mTopView.getLayoutParams();
            // The rules are changed in place with no layout request here; the layout pass from the
            // bottom view's resize applies them.
            vpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            vpParams.removeRule(RelativeLayout.ABOVE);
        }

        private void contractTopFrame() {
            RelativeLayout.LayoutParams vpParams =
                (RelativeLayout.LayoutParams) mTopView.getLayoutParams();
            vpParams.addRule(RelativeLayout.ABOVE, R.id.smart_tab_layout_cards_container);
            vpParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    enum DIRECTION { UP, DOWN }

    public enum STATE { OPEN, SHUT }
}
