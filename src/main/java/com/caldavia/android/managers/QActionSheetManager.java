/*
 * Shows a bottom action sheet built from JSON options inside views that the activity's layout
 * already holds, and reports the chosen button index. A native ButtonClickedListener, when set,
 * receives the tap. Otherwise a web view controller, held weakly, gets an "actionSheetDismissed"
 * message carrying "buttonIndex". show rebuilds the button rows, slides the sheet up, fades the
 * backdrop to half-opaque black and pushes the main content back; close plays the reverse and
 * hides the root view when the slide ends. isShowing turns repeated show or close calls into
 * no-ops, and back presses, backdrop taps and the close button all cancel before closing.
 */
package com.caldavia.android.managers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.pages.impl.animation.listeners.AvCloseAnimationAL;
import com.caldavia.android.pages.impl.animation.listeners.AvStartAnimationAL;
import com.caldavia.android.pages.impl.animation.utils.Interpolators;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QActionSheetManager {
    private static final String TAG = QActionSheetManager.class.getSimpleName();
    private static final String ACTION_SHEET_MESSAGE = "actionSheetDismissed";

    private Activity activity;
    private ButtonClickedListener buttonClickedListener;
    private WeakReference<QWebViewController> webViewControllerWeakReference;
    /**
     * Index reported on cancel; it stays -1 until createViews sets it from the options.
     */
    private int cancelButtonIndex = -1;

    /**
     * Set by show and cleared by close, so each of them ignores a call made in the state it
     * already produced.
     */
    private boolean isShowing = false;

    private ViewGroup rootView;
    private View containerView;
    private ViewGroup buttonList;
    private View activityWrapperView;

    public QActionSheetManager(Activity activity) {
        this.activity = activity;
        // Shared by the backdrop and the close button: the cancel is reported first, then the
        // sheet animates out.
        View.OnClickListener dismissViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                close();
            }
        };

        rootView = (ViewGroup) this.activity.findViewById(R.id.pages_menusheet_layout);

        // Without the sheet layout the constructor stops here and the other view fields stay null,
        // so show and close expect an activity whose layout contains it.
        if (rootView == null) {
            return;
        }

        containerView = this.activity.findViewById(R.id.menusheet_wrapper);
        buttonList = (ViewGroup) rootView.findViewById(R.id.menu_sheet_button_list);
        Button closeButton = (Button) rootView.findViewById(R.id.actionview_close_button_x);
        activityWrapperView = this.activity.findViewById(R.id.main_content);
        closeButton.setTypeface(QBaseActivity.getQIconFont(this.activity));
        closeButton.setOnClickListener(dismissViewOnClickListener);
        rootView.setOnClickListener(dismissViewOnClickListener);

    }

    private static Animation getShowMainContentAnim(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.pull_back);
        animation.setFillAfter(true);
        animation.setInterpolator(Interpolators.getAvAddInterpolator());
        return animation;
    }

    private static Animation getCloseMainContentAnim(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_forward);
        animation.setFillAfter(true);
        animation.setInterpolator(Interpolators.getAvAddInterpolator());
        return animation;
    }

    /**
     * Returns true when the back press was used to cancel and close a visible sheet, so the caller
     * should not handle it further.
     */
    public boolean onBackPressed() {
        if (isShowing) {
            cancel();
            close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A native listener, when set, is dropped without a call and the web controller is not told.
     * If that controller has been collected, nothing is sent.
     */
    private void cancel() {
        if (buttonClickedListener != null) {
            buttonClickedListener = null;
        } else if (webViewControllerWeakReference != null) {
            QWebViewController webViewController = webViewControllerWeakReference.get();
            if (webViewController == null) {
                return;
            }
            // The value is cancelButtonIndex from the last createViews, or -1 if no sheet has been
            // built yet.
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("buttonIndex", cancelButtonIndex);
            } catch (JSONException e) {
                QLog.cl(TAG, "failed to make action sheet response");
            }
            webViewController.sendMessageToJavaScript(ACTION_SHEET_MESSAGE, parameters);
        }
    }

    private void show(JSONObject options) {
        // The public overloads store their listener or controller before this check, so a call
        // made while a sheet is up still replaces them.
        if (isShowing) {
            return;
        }
        isShowing = true;
        // Drops rows left from a previous sheet; close also removes them, but only once its
        // animation ends.
        buttonList.removeAllViews();
        createViews(options);
        rootView.setVisibility(View.VISIBLE);
        rootView.bringToFront();

        activity.getResources().getAnimation(R.anim.enter_bottom).close();
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enter_bottom);
        int toColor = QUtil.getColor(activity.getResources(), R.color.actionview_background_half_opac_black);
        // ArgbEvaluator blends each color channel, so the backdrop goes from fully transparent (0)
        // to half-opaque black.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, toColor);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rootView.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        // Both run for 250 ms, the same times that close uses.
        colorAnimator.setDuration(250);
        animation.setDuration(250);
        Animation pushAnim = getShowMainContentAnim(activity);
        colorAnimator.start();
        containerView.startAnimation(animation);
        // Fill-after keeps the main content in its pushed-back pose until close plays the reverse
        // animation.
        activityWrapperView.startAnimation(pushAnim);
        AvStartAnimationAL.setShownStatusBarColor(activity);

        // The parent turns black behind the shrunken content; close sets its background back to
        // null when the pop animation ends.
        ViewParent mainContentParent = activityWrapperView.getParent();
        if (mainContentParent instanceof ViewGroup) {
            ((ViewGroup) mainContentParent).setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * A missing "buttonTitles" gives no buttons. Without "cancelButtonIndex", the cancel index is one past
     * the last button; for example, three titles give 3.
     */
    private void createViews(JSONObject options) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String title = options.optString("title", "");
        TextView titleText = (TextView) containerView.findViewById(R.id.action_view_title);
        titleText.setText(title);
        containerView.findViewById(R.id.action_view_title).setVisibility(View.VISIBLE);
        JSONArray buttons = options.optJSONArray("buttonTitles");
        if (buttons == null) {
            buttons = new JSONArray();
        }
        Integer destructiveButtonIndex = options.optInt("destructiveButtonIndex");
        cancelButtonIndex = options.optInt("cancelButtonIndex", buttons.length());
        for (int i = 0; i < buttons.length(); i++) {
            String buttonTitle = buttons.optString(i, "");

            View buttonItem = inflater.inflate(R.layout.pages_menusheet_item, buttonList, false);
            TextView titleTextView = (TextView) buttonItem.findViewById(R.id.action_sheet_item_title);
            titleTextView.setText(buttonTitle);
            // Each click listener needs its own final copy of the loop index.
            final int index = i;
            buttonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing first means the sheet is already leaving by the time the listener or
                    // the web page reacts.
                    close();
                    if (buttonClickedListener != null) {
                        // The listener is cleared before it is called, so a new listener set by
                        // opening another sheet from the callback is not wiped afterwards.
                        ButtonClickedListener listener = buttonClickedListener;
                        buttonClickedListener = null;
                        listener.onButtonClicked(index);
                    } else {
                       // Without a native listener, the tapped index goes to the page; nothing is
                       // sent if the controller has been collected.
                       if (webViewControllerWeakReference != null) {
                           QWebViewController webViewController = webViewControllerWeakReference.get();
                           if (webViewController == null) {
                               return;
                           }
                           JSONObject parameters = new JSONObject();
                           try {
                               parameters.put("buttonIndex", index);
                           } catch (JSONException e) {
                               QLog.cl(TAG, "failed to make action sheet response");
                           }
                           webViewController.sendMessageToJavaScript(ACTION_SHEET_MESSAGE, parameters);
                       }
                    }
                }
            });
            buttonList.addView(buttonItem);
        }
    }

    /**
     * Builds the same JSON shape that the web path uses, so both share createViews. The listener
     * is checked before any stored web controller, so a controller left from an earlier web sheet
     * is not messaged.
     */
    public void show(String[] buttonTitles, String title, int destructiveButtonIndex, ButtonClickedListener listener) {
        try {
            JSONArray buttons = new JSONArray();
            for (String buttonTitle : buttonTitles) {
                buttons.put(buttonTitle);
            }
            JSONObject options = new JSONObject();
            options.put("buttonTitles", buttons);
            options.put("destructiveButtonIndex", destructiveButtonIndex);
            options.put("title", title);
            this.buttonClickedListener = listener;
            show(options);
        } catch (JSONException e) {
            QLog.cl(TAG, e.getMessage(), e);
        }
    }

    public void show(JSONObject options, QWebViewController webViewController) {
        // A weak reference lets the controller be collected while the sheet is open; clicks and
        // cancels then send nothing.
        webViewControllerWeakReference = new WeakReference<QWebViewController>(webViewController);
        show(options);
    }

    public void close() {
        if (!isShowing) return;
        isShowing = false;
        // Stops an enter animation that is still running, so the exit slide starts right away.
        containerView.clearAnimation();

        Animation downAnimation = AnimationUtils.loadAnimation(activity, R.anim.exit_bottom);

        downAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // The root is hidden and the rows are removed only after the slide finishes, so the
            // sheet stays visible while it moves down.
            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.setVisibility(View.GONE);
                buttonList.removeAllViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int fromColor = QUtil.getColor(activity.getResources(), R.color.actionview_background_half_opac_black);
        // Reverse of the fade in show: half-opaque black back to transparent.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, 0);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rootView.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        colorAnimator.setDuration(250);
        downAnimation.setDuration(250);
        // Plays push_forward with fill-after, bringing the content back from the pose that show
        // left it in.
        Animation popAnim = getCloseMainContentAnim(activity);
        popAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Clear the black background set in show() once the content is back in place.
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewParent mainContentParent = activityWrapperView.getParent();
                if (mainContentParent instanceof ViewGroup) {
                    ((ViewGroup) mainContentParent).setBackground(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        colorAnimator.start();
        containerView.startAnimation(downAnimation);
        activityWrapperView.startAnimation(popAnim);
        // Restores the status bar color that show changed through setShownStatusBarColor.
        AvCloseAnimationAL.setClosedStatusBarColor(activity);
    }

    /**
     * Callback for native callers; the index is the position in buttonTitles, counting from 0.
     */
    public interface ButtonClickedListener {
        void onButtonClicked(int index);
    }
}
