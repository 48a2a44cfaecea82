/*
 * Shows a web page as an animated modal over the visible screen and connects its footer buttons to
 * the page's JavaScript. Opening asks the OverlayWarmer for a ready fragment and then does one of
 * two things: it swaps in the given body HTML, or it loads the URL. Timed animations zoom out the
 * underlying webview view and fade the modal in. Closing replays those animations in reverse and
 * hands the fragment back. The static footer helpers read JSON options to set up the close,
 * navigation and right-side buttons. The shared state is modalShowing, hasLockedJS and
 * viewHiddenByModal, and a close or an immediate hide resets it.
 */
package com.caldavia.android.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.ReverseInterpolator;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.PauseClickListenerUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModalsManager extends OverlayManagerBase{

    protected static final String TAG = ModalsManager.class.getName();
    /**
     * The underlying fragment's visible webview view, captured in showModal. It is animated away
     * on open and restored on close, and stays null until a modal has been shown.
     */
    View viewHiddenByModal = null;

    /**
     * True from the start of showModal's open sequence until closeModal or hideImmediately. A
     * second showModal while it is true sets up views but starts no new open.
     */
    private boolean modalShowing = false;
    /**
     * Timings are in milliseconds. On open, the hidden view starts zooming at 100 and the modal
     * appears MODAL_ANIM_OFFSET later, at 175. On close, the hidden view waits MODAL_ZOOM_DURATION
     * (150) before zooming back.
     */
    private final int OVERLAY_OPEN_DELAY = 100;
    private final int MODAL_ANIM_OFFSET = 75;
    private final int MODAL_ZOOM_DURATION = 150;
    private final int TOTAL_ANIM_DURATION = 300;

    /**
     * Guards lockOtherWebviews so the underlying page is asked to block only once per modal.
     * unlockOtherWebviews clears it.
     */
    private boolean hasLockedJS = false;
    private boolean usingCrosswalk = false;

    /**
     * Hidden once the open animation ends, and shown again when a close starts or on an immediate
     * hide.
     */
    private View nonWebviewView; // null on screens that give none


    /**
     * Reads the screen's extra view and the settings flag once, so a later flag change only
     * affects managers created afterwards.
     */
    public ModalsManager(QBaseActivity activity, OverlayWarmer overlayManager) {
        super(activity, overlayManager);
        nonWebviewView = activity.getNonWebviewView();
        usingCrosswalk = QSettings.USE_CROSSWALK_FOR_MODALS.isEnabled();
    }

    /**
     * Lists the views whose running animations clearAllAnimations cancels. viewHiddenByModal is
     * included so its zoom stops too.
     */
    @Override
    protected View[] viewsWithAnimations() {
        return new View[]{container, containerInner, viewHiddenByModal};
    }

    /**
     * Sets up the first right footer button from the JSON keys text, truncate, useAsCloseButton,
     * style and disabled. Missing keys give empty text and false flags. Does nothing if the footer
     * has no such button.
     */
    public static void setNavigationButtons(JSONObject navigationButtonOptions, QOnClickListener closeListener, Activity activity, ViewGroup modalFooterContainer) {
        String buttonTitle = navigationButtonOptions.optString("text");
        Boolean truncate = navigationButtonOptions.optBoolean("truncate", false);
        Boolean useAsClose = navigationButtonOptions.optBoolean("useAsCloseButton", false);
        String style = navigationButtonOptions.optString("style");
        TextView jsButton = (TextView) modalFooterContainer.findViewById(R.id.modal_fragment_footer_right_button_0);

        if (jsButton == null) {
            return;
        }

        // With useAsCloseButton the button is hidden, yet the text, listener and enabled state
        // below are still applied to it.
        if (useAsClose) {
            jsButton.setVisibility(View.GONE);
        }
        else {
            jsButton.setVisibility(View.VISIBLE);
        }

        if (buttonTitle.contains("\u25be")) {
            buttonTitle = buttonTitle.replace("\u25be", "").trim();
            jsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_caret), null);
        }

        // Truncation caps the width at half the screen and elides the middle of the text, e.g. 540
        // px on a 1080 px wide screen.
        if (truncate) {
            jsButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            jsButton.setMaxWidth(ScreenUtil.INSTANCE.getScreenWidth() / 2);
        }

        // Only the style "done" makes the title bold, across its full length.
        if ("done".equals(style)) {
            SpannableString spanString = new SpannableString(buttonTitle);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
            jsButton.setText(spanString);
        }
        else {
            jsButton.setText(buttonTitle);
        }

        // The close listener is attached even when the button is then disabled.
        PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, closeListener);
        boolean buttonDisabled = navigationButtonOptions.optBoolean("disabled");
        jsButton.setEnabled(!buttonDisabled);

        jsButton.setTextColor(activity.getResources().getColorStateList(R.color.modal_footer_text));
    }


    /**
     * Targets the footer inside the current overlay container, so setupViews must have run first.
     */
    public void setNavigationButtons(JSONObject navigationButtonOptions, QOnClickListener closeListener) {
        setNavigationButtons(navigationButtonOptions, closeListener, activity, (ViewGroup) container.findViewById(R.id.pop_up_modal_footer));
    }

    /**
     * Fills the two right footer buttons. If the noRightButtons key is present, whatever its
     * value, both are hidden. Otherwise rightTextButton wins over rightIconButtons, and if neither
     * is given the buttons keep their current state. Returns early unless both buttons exist.
     */
    public static void setPageAction(JSONObject pageActionOptions, final QWebViewFragment fragment, final QBaseActivity activity, ViewGroup modalFooterContainer) {
        TextView[] jsButtons = getRightButtons(modalFooterContainer);
        if (jsButtons == null || jsButtons.length < 2 || jsButtons[0] == null  || jsButtons[1] == null) {
            return;
        }
        boolean noRightButtons = pageActionOptions.has("noRightButtons");

        if (noRightButtons) {
            resetRightButtons(modalFooterContainer);
        }
        else {
            JSONObject rightTextButton = pageActionOptions.optJSONObject("rightTextButton");
            JSONArray rightIconButtons = pageActionOptions.optJSONArray("rightIconButtons");
            if (rightTextButton != null) {
                setRightTextButton(rightTextButton, fragment, activity, modalFooterContainer);
            } else if (rightIconButtons != null) {
                setRightIconButtons(rightIconButtons, fragment, activity, modalFooterContainer);
            }
        }
        // Runs after every button change, because the buttons' content moves where their left edge
        // lies.
        moveCloseButtonIfNeeded(modalFooterContainer);
    }

    /**
     * Registers one layout listener per footer; later calls find it in place.
     */
    private static void moveCloseButtonIfNeeded(final ViewGroup modalFooterContainer) {
        View rightButtons = modalFooterContainer.findViewById(R.id.modal_fragment_footer_right_buttons);
        // One listener per footer is enough, because it re-reads the views on every layout pass.
        if (rightButtons.getTag(R.id.modal_fragment_footer_right_buttons) != null) {
            return;
        }
        rightButtons.setTag(R.id.modal_fragment_footer_right_buttons, Boolean.TRUE);
        ViewTreeObserver vto = rightButtons.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // On each layout pass the code computes closeWidth/2 + screenWidth/2, the right
                // edge a close button of that width would have if centered on the screen. If that
                // edge passes the right buttons' left edge, the close button is anchored LEFT_OF
                // them; otherwise the anchor is removed. Example: a 1080 px screen and a 200 px
                // close button give 100 + 540 = 640, which is past a left edge of 600, so it is
                // anchored.
                View rightButtons = modalFooterContainer.findViewById(R.id.modal_fragment_footer_right_buttons);
                View closeButton = modalFooterContainer.findViewById(R.id.modal_fragment_footer_button);
                float rightButtonLeftSide = rightButtons.getLeft();
                float closeWidth = closeButton.getWidth();
                float screenWidth = ScreenUtil.INSTANCE.getScreenWidth();
                RelativeLayout.LayoutParams closeLP = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
                if ((closeWidth / 2) + (screenWidth / 2) > rightButtonLeftSide) {
                    // Index 0 of getRules() holds the LEFT_OF rule, since RelativeLayout.LEFT_OF
                    // is 0. Layout params are only reset when that rule changes, so an unchanged
                    // pass requests no new layout.
                    if (closeLP.getRules()[0] != rightButtons.getId()) {
                        closeLP.addRule(RelativeLayout.LEFT_OF, rightButtons.getId());
                        closeButton.setLayoutParams(closeLP);
                    }
                } else {
                    if (closeLP.getRules()[0] == rightButtons.getId()) {
                        // An anchor of 0 removes the LEFT_OF rule.
                        closeLP.addRule(RelativeLayout.LEFT_OF, 0);
                        closeButton.setLayoutParams(closeLP);
                    }
                }
            }
        });
    }

    /**
     * Always returns a two-element array. Entries are null when the footer is null or lacks that
     * button, so callers check each slot.
     */
    private static TextView[] getRightButtons(ViewGroup modalFooterContainer) {
        TextView[] views;
        if (modalFooterContainer == null) {
            views = new TextView[]{null, null};
        }
        else {
            TextView jsButton0 = (TextView) modalFooterContainer.findViewById(R.id.modal_fragment_footer_right_button_0);
            TextView jsButton1 = (TextView) modalFooterContainer.findViewById(R.id.modal_fragment_footer_right_button_1);
            views = new TextView[]{jsButton0, jsButton1};
        }
        return views;
    }

    /**
     * Hides both right buttons and restores the default typeface, undoing the icon font that
     * setRightIconButton applies.
     */
    private static void resetRightButtons(ViewGroup modalFooterContainer) {
        TextView[] jsButtons = getRightButtons(modalFooterContainer);
        if (jsButtons == null || jsButtons.length < 2) {
            return;
        }
        for (TextView jsButton : jsButtons) {
            if (jsButton != null) {
                jsButton.setVisibility(View.GONE);
                jsButton.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * Maps icon entries to buttons by position. Entries past the second are ignored, and an entry
     * that is not a JSON object is logged and skipped, leaving its button hidden.
     */
    private static void setRightIconButtons(JSONArray rightIconButtons, QWebViewFragment fragment, QBaseActivity activity, ViewGroup modalFooterContainer) {
        resetRightButtons(modalFooterContainer);

        TextView[] jsButtons = getRightButtons(modalFooterContainer);

        for (int i = 0; i < rightIconButtons.length() && i < jsButtons.length; i++) {
            try {
                JSONObject rightIconButton = rightIconButtons.getJSONObject(i);
                setRightIconButton(i, jsButtons[i], rightIconButton, fragment, activity);
            } catch (JSONException e) {
                QLog.e(TAG, "Error with setRightIconButtons", e);
            }
        }
    }

    /**
     * Shows iconChar in the activity's icon font. A press sends rightIconButtonPressed with the
     * entry's position as buttonIndex, e.g. {"buttonIndex":1} for the second button. Skipped if
     * the button, activity or fragment is null.
     */
    private static void setRightIconButton(final int index, TextView jsButton, JSONObject rightIconButton, final QWebViewFragment fragment, final QBaseActivity activity) {
        if (jsButton != null && activity != null && fragment != null) {
            String iconChar = rightIconButton.optString("iconChar");
            Boolean disabled = rightIconButton.optBoolean("disabled");

            jsButton.setVisibility(View.VISIBLE);
            jsButton.setTypeface(activity.getQIconFont());
            jsButton.setText(iconChar);
            jsButton.setEnabled(!disabled);

            jsButton.setTextColor(activity.getResources().getColorStateList(R.color.modal_footer_text));
            QOnClickListener rightButtonListener = new QOnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("buttonIndex", index);
                        fragment.sendMessageToJavaScript("rightIconButtonPressed", jsonObject);
                    }
                    catch (JSONException jsonException) {
                        QLog.e(TAG, jsonException.getMessage(), jsonException);
                    }
                }
            };

            PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, rightButtonListener);
        }
    }

    /**
     * Uses only the first right button. An empty or missing title keeps the text the button
     * already had. A press sends rightTextButtonPressed with no payload.
     */
    private static void setRightTextButton(JSONObject rightTextButton, final QWebViewFragment fragment, QBaseActivity activity, ViewGroup modalFooterContainer) {
        if (activity != null && fragment != null) {
            TextView[] jsButtons = getRightButtons(modalFooterContainer);
            // Both buttons are hidden here and only the first is shown again below, so the second
            // stays hidden.
            resetRightButtons(modalFooterContainer);
            TextView jsButton = jsButtons[0];

            if (jsButton != null) {
                String rightButtonText = rightTextButton.optString("title");
                Boolean disabled = rightTextButton.optBoolean("disabled");

                if (!"".equals(rightButtonText)) {
                    jsButton.setText(rightButtonText);
                }
                jsButton.setVisibility(View.VISIBLE);
                jsButton.setEnabled(!disabled);
                jsButton.setTextColor(activity.getResources().getColorStateList(R.color.modal_footer_text));

                QOnClickListener rightButtonListener = new QOnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.sendMessageToJavaScript("rightTextButtonPressed");
                    }
                };

                PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, rightButtonListener);
            }
        }
    }

    /**
     * Does nothing before any modal's views are set up, since container is still null then.
     */
    public void setPageAction(JSONObject pageActionOptions, final QWebViewFragment fragment) {
        if (container != null) {
            ViewGroup modalFooterContainer = (ViewGroup) container.findViewById(R.id.pop_up_modal_footer);
            setPageAction(pageActionOptions, fragment, activity, modalFooterContainer);
        }
    }

    public boolean isModalShown() {
        return modalShowing;
    }

    /**
     * Beyond the base teardown, clears the open state and releases the JavaScript block. It then
     * restores the hidden view and the screen's extra view at once, clearing the hidden view's
     * zoom so no fill-after state remains.
     */
    @Override
    public void hideImmediately() {
        super.hideImmediately();
        modalShowing = false;

        unlockOtherWebviews();

        if (viewHiddenByModal != null) {
            QUtil.INSTANCE.setVisibility(nonWebviewView, View.VISIBLE);
            viewHiddenByModal.clearAnimation();
            viewHiddenByModal.setVisibility(View.VISIBLE);
            viewHiddenByModal.setAlpha(1.0f);
        }
    }


    /**
     * Animated close. justFeed skips the modal's reverse animation and resets the overlay straight
     * away, only zooming the hidden view back. With no overlay assigned it returns early, so a
     * second close does nothing.
     */
    public void closeModal(boolean justFeed) {
        if (currentInfo == null) {
            return;
        }
        modalShowing = false;
        unlockOtherWebviews();
        startCloseModalAnimation(justFeed);
        overlayFragment.onPageHide();
    }

    /**
     * Besides binding the overlay's views, shows the modal footer and makes its close button run a
     * full animated close.
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        container.findViewById(R.id.pop_up_modal_footer).setVisibility(View.VISIBLE);

        container.findViewById(R.id.modal_fragment_footer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeModal(false);
            }
        });

        ((ImageButton) container.findViewById(R.id.modal_fragment_footer_button))
                .setColorFilter(activity.getResources().getColor(R.color.modal_footer_text));
    }

    public void showModalWithBodyHtml(String initBodyHtml, String initUrl) {

        // The lock is taken before a fragment is ready, so the underlying page is blocked while
        // the overlay is still being prepared.
        if (usingCrosswalk) {
            lockOtherWebviews();
        }

        final String bodyHtml = initBodyHtml;
        final String url = initUrl;

        // The listener may run later, so currentInfo is assigned inside it before showModal relies
        // on it.
        overlays.requestReadyFragment(new OverlayWarmer.FragmentReadyListener() {
            @Override
            public void onFragmentReady(OverlayWarmer.OverlayInfo fragmentInfo) {
                currentInfo = fragmentInfo;
                showModal(bodyHtml, url);
            }

        });
    }

    /**
     * Requires currentInfo. If no fragment is visible, the views are set up but nothing is shown
     * and modalShowing stays false.
     */
    private void showModal(String bodyHtml, String url) {
        setupViews();

        overlayFragment.setIsModalWebview(true);
        QBaseFragment currentFragment = activity.getCurrentlyVisibleFragment();
        if (currentFragment != null) {
            viewHiddenByModal = currentFragment.getVisibleWebviewView();
            if (!modalShowing) {
                modalShowing = true;
                // A near-zero alpha keeps the container almost invisible after it becomes VISIBLE,
                // until the delayed show timer sets alpha to 1.
                container.setAlpha(0.01f);
                container.setVisibility(View.VISIBLE);
                boolean runJS = true;
                // Given HTML replaces the warmed page's body in place, and executeJSOnDelay later
                // re-runs its scripts, because scripts inserted through outerHTML do not execute.
                // With no HTML the URL is loaded normally and that step is skipped.
                if (bodyHtml != null && bodyHtml.length() > 0) {
                    overlayFragment.setUrl(url);
                    LazyStringBuilder builder = new LazyStringBuilder();
                    builder.append("document.body.outerHTML = ");
                    String res = QUtil.INSTANCE.formatJsString(bodyHtml);
                    builder.append(res);
                    overlayFragment.invokeJavaScriptNoBuffer(builder);
                } else {
                    overlayFragment.resetWebviewJS();
                    overlayFragment.setUrlAndLoadWhenReady(url, null, false);
                    runJS = false;
                }
                startShowModalAnimation(runJS);
            }
        }
    }

    //Locks the currently visible webview from running JavaScript until the modal is dismissed
    private void lockOtherWebviews() {
        if (!hasLockedJS) {
            QBaseFragment bf = activity.getCurrentlyVisibleFragment();
            if (bf != null) {
                // blockJSNextCall is issued first, and then the page itself is told to hold until
                // dismissal.
                bf.blockJSNextCall();

                //Asks the visible webview to block itself until the modal is dismissed
                bf.getVisibleWebviewInterface().evaluateJavascript("window.QuoraAndroid.blockUntilModalDismissed()", null);
            }
            hasLockedJS = true;
        }
    }

    //Unlocks webviews from running JavaScript
    private void unlockOtherWebviews() {
        // Clears the flag first so the next showModal can lock again. The unblock goes through the
        // overlay fragment.
        hasLockedJS = false;
        overlayFragment.unblockJS();
    }

    private void startCloseModalAnimation(boolean justFeed) {
        // Cancels any pending open timers and end callbacks so they do not run during the close.
        clearAllAnimations();
        QUtil.INSTANCE.setVisibility(nonWebviewView, View.VISIBLE);
        if (!justFeed) {
            // The open animations are replayed backwards through ReverseInterpolator. When the
            // modal's reverse animation ends, the container is sent back and the overlay reset.
            final Animation modalAnimation = AnimationUtils.loadAnimation(activity, R.anim.modal_open);
            modalAnimation.setInterpolator(new ReverseInterpolator(new DecelerateInterpolator()));
            modalAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    sendContainerToBack();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            final Animation modalBackgroundAnimation = AnimationUtils.loadAnimation(activity, R.anim.background_fade_in);
            modalBackgroundAnimation.setInterpolator(new ReverseInterpolator(new DecelerateInterpolator()));

            container.startAnimation(modalBackgroundAnimation);
            containerInner.startAnimation(modalAnimation);

        } else {
            sendContainerToBack();
        }

        // The hidden view zooms back with fill-after. With justFeed it starts at once, otherwise
        // after 150 ms.
        final Animation feedAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoom_and_fade_out);
        feedAnimation.setInterpolator(new ReverseInterpolator(new DecelerateInterpolator()));
        feedAnimation.setFillAfter(true);

        int i = justFeed ? 0 : MODAL_ZOOM_DURATION;
        final HandlerTimer startContentZoomTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                if (viewHiddenByModal != null) {
                    viewHiddenByModal.setVisibility(View.VISIBLE);
                    viewHiddenByModal.setAlpha(1.0f);
                    viewHiddenByModal.startAnimation(feedAnimation);
                }
            }
        }, i, false);

        startContentZoomTimer.start();
        // A weak reference lets clearAllAnimations stop the timer without keeping it alive.
        activeTimers.add(new WeakReference<>(startContentZoomTimer));
    }

    /**
     * At 100 ms the hidden view zooms and fades out, and is then set to alpha 0 and GONE. At 175
     * ms the container is raised, made opaque and animated in, and the page is told it is shown.
     * When runJS is set, the scripts re-run 200 ms after that.
     */
    private void startShowModalAnimation(final boolean runJS) {
        clearAllAnimations();
        final Animation modalAnimation = AnimationUtils.loadAnimation(activity, R.anim.modal_open);
        modalAnimation.setInterpolator(new DecelerateInterpolator());
        modalAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The screen's extra view is removed only after the modal has finished opening.
                QUtil.INSTANCE.setVisibility(nonWebviewView, View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final Animation modalBackgroundAnimation = AnimationUtils.loadAnimation(activity, R.anim.background_fade_in);
        modalBackgroundAnimation.setInterpolator(new DecelerateInterpolator());

        HandlerTimer showModalTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                container.bringToFront();
                // Before Lollipop the image viewer is raised too, so it stays above the modal
                // container.
                if (!SDKVersionUtil.hasLollipop()) {
                    imageViewer.bringToFront();
                }
                container.setAlpha(1.0f);
                container.startAnimation(modalBackgroundAnimation);
                containerInner.startAnimation(modalAnimation);

                overlayFragment.onPageShow();
                if (runJS) {
                    executeJSOnDelay();
                }
            }
        }, OVERLAY_OPEN_DELAY + MODAL_ANIM_OFFSET, false);

        Animation feedAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoom_and_fade_out);
        feedAnimation.setFillAfter(true);
        feedAnimation.setInterpolator(new DecelerateInterpolator());


        feedAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewHiddenByModal != null) {
                    viewHiddenByModal.setAlpha(0.0f);
                    viewHiddenByModal.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        final Animation finalFeedAnimation = feedAnimation;

        HandlerTimer startContentZoomTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                if (viewHiddenByModal != null) {
                    viewHiddenByModal.startAnimation(finalFeedAnimation);
                }
            }
        }, OVERLAY_OPEN_DELAY, false);

        startContentZoomTimer.start();
        activeTimers.add(new WeakReference<HandlerTimer>(startContentZoomTimer));

        // Both timers are tracked so a close or hide in the meantime can stop them.
        showModalTimer.start();
        activeTimers.add(new WeakReference<HandlerTimer>(showModalTimer));
    }
}
