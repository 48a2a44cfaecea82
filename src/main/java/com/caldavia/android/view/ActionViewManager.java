/*
 * Runs a slide-up "action view" sheet that lays a webview fragment over the main layout. The
 * webview fragment comes from an OverlayWarmer. showActionView asks for a fragment, ready-made
 * when inline HTML is given or unwarmed for a URL, and when it arrives _showActionView binds the
 * views, sizes the header, loads the content and plays the show animation. closeActionView plays
 * the reverse animation and resets the shared state flags. While the sheet is shown, a
 * fixed-height sheet grows to full height on the next URL, and a full-height one passes the URL to
 * the page as an openURL message. The header buttons, the title and the ask toolbar are set from
 * JSON options, and their taps are sent back to the page through sendMessageToJavaScript.
 */
package com.caldavia.android.view;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.PauseClickListenerUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionViewManager extends OverlayManagerBase {
    private static final String TAG = ActionViewManager.class.getSimpleName();

    private View containerWrapper;
    private View rootWrapper;

    /**
     * Requested sheet height in dp, kept from the last show. A null or 0 value means the sheet
     * fills the root wrapper apart from a small top margin.
     */
    private Integer height;

    /**
     * Becomes true only once the warmer has delivered a fragment and _showActionView runs, and is
     * cleared by closeActionView. A second showActionView call that comes before the fragment is
     * ready still takes the not-showing branch.
     */
    private boolean actionViewShowing = false;
    /**
     * Set to true in setupViews when a nonzero height was given. It is cleared only by
     * extendAndLoadUrl and closeActionView, so those resets keep it from carrying over to the next
     * show.
     */
    private boolean isFixedSize = false;
    private boolean askBarIsShowing = false;
    private TextView askCounter;
    private CheckBox askAnonButton;
    private Button askSubmitButton;
    private View actionViewHeader;
    private FrameLayout askBarWrapper;
    /**
     * Exposed through getRightButtonListener. Only setRightTextButton assigns it, and
     * closeActionView clears it to null.
     */
    private QOnClickListener rightButtonListener;
    private String rightButtonText;

    public ActionViewManager(QBaseActivity act, OverlayWarmer warmer) {
        super(act, warmer);
    }

    /**
     * When a sheet is already up, a fixed-size sheet grows and loads the URL in place, while a
     * full-height one forwards the URL to the page. Otherwise the content is shown once a fragment
     * is ready, so the caller gets no synchronous result.
     */
    public void showActionView(final String url, final String html,
                               final Integer height, final String title) {
        if (actionViewShowing) {
            if (!isFixedSize) {
                startNewActionViewContentActivity(url);
            } else {
                extendAndLoadUrl(url);
            }
        } else {
            OverlayWarmer.FragmentReadyListener listener = new OverlayWarmer.FragmentReadyListener() {
                @Override
                public void onFragmentReady(OverlayWarmer.OverlayInfo info) {
                    // The ready fragment's info is stored in the inherited currentInfo field
                    // before any views are set up.
                    currentInfo = info;
                    _showActionView(url, html, height, title);
                }
            };

            // Inline HTML replaces the page body, so any ready fragment will do. Without HTML, the
            // warmer is asked for a fragment tied to the URL instead.
            if (html != null && html.length() > 0) {
                overlays.requestReadyFragment(listener);
            } else {
                overlays.requestUnWarmedFragment(url, listener);
            }
        }
    }

    private void _showActionView(String url, String html, Integer height, String title) {
        actionViewShowing = true;

        // Stored before setupViews because both fixHeight and the fixed-size check inside it read
        // this field.
        this.height = height;

        // Stays true only on the HTML path. A URL load leaves it false, so executeJSOnDelay is not
        // run after the show animation.
        boolean runJS = true;

        setupViews();

        if (title != null && title.length() > 0) {
            setTitle(title);
        }

        overlayFragment.setIsActionViewWebview(true);

        // If we have HTML to use
        if (html != null && html.length() > 0) {
            loadBodyIntoWebview(url, html);
        } else {
            loadUrlIntoFragment(url);
            runJS = false;
        }

        startShowAnimation(runJS);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // rootWrapper and actionViewHeader must be assigned before fixHeight, which reads both.
        containerWrapper = container.findViewById(R.id.overlay_container_wrapper);

        rootWrapper = activity.findViewById(R.id.root_wrapper);

        actionViewHeader = container.findViewById(R.id.action_view_header);

        actionViewHeader.setVisibility(View.VISIBLE);

        fixHeight();

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        };

        // Only a fixed-height sheet closes on a tap on the container itself, and it closes through
        // back press. The else branch clears any close listener left over from an earlier
        // fixed-height show.
        if (height != null && height != 0) {
            isFixedSize = true;
            container.setOnClickListener(closeListener);
        } else {
            container.setOnClickListener(null);
        }

        TextView closeButton = (TextView) actionViewHeader.findViewById(R.id.action_view_close_button);
        closeButton.setTypeface(activity.getQIconFont());
        closeButton.setOnClickListener(closeListener);

        // Ask Toolbar initialization
        askBarWrapper = (FrameLayout) container.findViewById(R.id.ask_bar_wrapper);
        // The prompt text is always hidden here. The ask bar's other parts are revealed later by
        // showAskToolbar.
        container.findViewById(R.id.prompt_text).setVisibility(View.GONE);
        askCounter = (TextView) container.findViewById(R.id.text_counter);
        askSubmitButton = (Button) container.findViewById(R.id.ask_button);
        askAnonButton = (CheckBox) container.findViewById(R.id.inline_anon_button);

        // Sends the anonymous checkbox's state at the moment of the tap, so the page does not need
        // to have tracked the toggle events.
        askSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject submitData = new JSONObject();
                try {
                    submitData.put("is_anonymous", askAnonButton.isChecked());
                    overlayFragment.sendMessageToJavaScript("askToolbarSubmit", submitData);
                } catch (JSONException e) {
                    QLog.e(TAG, "JSON error while trying to send askToolbarSubmit");
                }
            }
        });

        // Each toggle sends the new state right away. A JSON failure is only logged, and the
        // checkbox keeps its new state.
        askAnonButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject checkData = new JSONObject();
                try {
                    checkData.put("is_anonymous", isChecked);
                    overlayFragment.sendMessageToJavaScript("askToolbarAnonToggle", checkData);
                } catch (JSONException e) {
                    QLog.e(TAG, "JSON error while trying to send askToolbarAnonToggle");
                }
            }
        });
    }

    /**
     * Sets the header's top margin so that the header and the content fill only the bottom part of
     * the root. For example, take a root of 1920 px, a header of 168 px and a height of 300 dp at
     * 3x density, which is 900 px. maxHeight is then 1752, and the margin is 1920-(900+168)=852.
     */
    private void fixHeight() {
        Resources resources = activity.getResources();

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) actionViewHeader.getLayoutParams();

        int actionViewHeaderHeight = resources.getDimensionPixelSize(R.dimen.action_view_header_height);
        int maxHeight = rootWrapper.getHeight() - actionViewHeaderHeight;
        int heightInPixels = height != null ? MetricsUtil.dpToPx(height) : 0;
        int margin;

        // The fallback margin of 12 dp is used when there is no height, a 0 height, or a height
        // that would not fit. It is also used while the root is still unlaid-out with height 0,
        // because maxHeight then comes out negative.
        if (height != null && heightInPixels < maxHeight && height != 0) {
            margin = rootWrapper.getHeight() - (heightInPixels + actionViewHeaderHeight);
        } else {
            margin = MetricsUtil.dpToPx(12.0f);
        }

        // The params are reapplied only on a change, which avoids asking for a layout pass that
        // would change nothing.
        if (margin != layoutParams.topMargin) {
            layoutParams.topMargin = margin;
            actionViewHeader.setLayoutParams(layoutParams);
        }
    }

    /**
     * True only while a fixed-height sheet is shown. A second URL then grows the sheet instead of
     * being forwarded.
     */
    public boolean shouldInterceptOpenUrl() {
        return isFixedSize;
    }

    /**
     * Puts inline HTML straight into the current page. The URL is recorded for the fragment, and
     * the loading view is hidden because no network load will follow.
     */
    private void loadBodyIntoWebview(String url, String html) {
        overlayFragment.getWebview();

        overlayFragment.setUrl(url);

        overlayFragment.hideLoadingView();

        LazyStringBuilder builder = new LazyStringBuilder();

        // formatJsString turns the HTML into a JavaScript string literal, so the assignment
        // replaces the whole body element.
        builder.append("document.body.outerHTML = ");
        String res = QUtil.INSTANCE.formatJsString(html);
        builder.append(res);
        overlayFragment.invokeJavaScriptNoBuffer(builder);
    }

    /**
     * Builds {"messageName":"openURL","data":{"url":...,"target":"action_bar"}} and hands it to
     * the fragment as a string. Nothing is sent when there is no fragment, and a JSON error is
     * only logged.
     */
    private void startNewActionViewContentActivity(String url) {
        JSONObject openData = new JSONObject();

        try {
            openData.put("messageName", "openURL");
            JSONObject data = new JSONObject();
            data.put("url", url);
            data.put("target", "action_bar");
            openData.put("data", data);
            if (overlayFragment != null) {
                overlayFragment.sendMessage(openData.toString());
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Error making message for action view fallback", e);
        }
    }

    public boolean actionViewShown() {
        return actionViewShowing;
    }

    /**
     * Clearing isFixedSize here makes any later URL take the openURL path and not extend again.
     */
    private void extendAndLoadUrl(String url) {
        overlayFragment.setUrl(url);
        overlayFragment.startLoading();
        isFixedSize = false;
        startExtendAnimation();
    }

    /**
     * The backdrop container, the sheet wrapper and the main layout, which are the three views the
     * show and close animations drive.
     */
    @Override
    protected View[] viewsWithAnimations() {
        return new View[]{container, containerWrapper, mainLayout};
    }

    /**
     * The header's top margin is animated down to 0, so the sheet slides up to full height. Each
     * frame reassigns the layout params, because changing the margin field alone does not trigger
     * a relayout.
     */
    private void startExtendAnimation() {
        final ViewGroup.MarginLayoutParams headerLP = (ViewGroup.MarginLayoutParams) actionViewHeader.getLayoutParams();
        int currentMargin = headerLP.topMargin;

        ValueAnimator extendAnimator = ValueAnimator.ofInt(currentMargin, 0);
        extendAnimator.setInterpolator(new DecelerateInterpolator());
        extendAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                headerLP.topMargin = (Integer) animation.getAnimatedValue();
                actionViewHeader.setLayoutParams(headerLP);
            }
        });
        extendAnimator.start();
    }

    /**
     * A new instance is made for each animation. A tension of 1.0 makes the motion pass its end
     * slightly before settling back.
     */
    private Interpolator getInterpolator() {
        return new OvershootInterpolator(1.0f);
    }

    /**
     * The main layout starts its pull-back at once. The backdrop and sheet animations run on the
     * HandlerTimer with zero delay, after this method returns. fillAfter keeps each view in its
     * end state, and the timer is kept only as a weak reference in activeTimers.
     */
    private void startShowAnimation(final boolean runJS) {
        clearAllAnimations();

        final Animation openAnimation = AnimationUtils.loadAnimation(activity, R.anim.enter_bottom);
        openAnimation.setInterpolator(getInterpolator());
        openAnimation.setFillAfter(true);

        final Animation backgroundAnimation = AnimationUtils.loadAnimation(activity, R.anim.background_fade_in);
        backgroundAnimation.setInterpolator(getInterpolator());
        backgroundAnimation.setFillAfter(true);

        Animation mainContentAnimation = AnimationUtils.loadAnimation(activity, R.anim.pull_back);
        mainContentAnimation.setFillAfter(true);
        mainContentAnimation.setInterpolator(getInterpolator());

        final HandlerTimer showOverlayTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                container.bringToFront();
                // Before Lollipop, the image viewer is brought forward after the container so that
                // it stays drawn above the overlay.
                if (!SDKVersionUtil.hasLollipop()) {
                    imageViewer.bringToFront();
                }
                container.setAlpha(1f);
                container.startAnimation(backgroundAnimation);
                int backgroundColor = activity.getResources()
                        .getColor(R.color.action_view_background_half_opac_black);
                container.setBackgroundColor(backgroundColor);
                containerWrapper.startAnimation(openAnimation);

                overlayFragment.onPageShow();

                // Runs only on the inline-HTML path, after the page has been told it is shown.
                if (runJS) {
                    executeJSOnDelay();
                }
            }
        }, 0, false);

        // A black status bar and a black root background fill the space that the pulled-back main
        // layout leaves.
        if (SDKVersionUtil.hasLollipop()) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        rootWrapper.setBackgroundColor(Color.BLACK);
        mainLayout.startAnimation(mainContentAnimation);
        showOverlayTimer.start();
        activeTimers.add(new WeakReference<HandlerTimer>(showOverlayTimer));
    }

    /**
     * Returns true only when a sheet was showing, so a caller such as a back-press handler can
     * tell whether the press was used. rightButtonText is reset to an empty string, not to null.
     */
    public boolean closeActionView() {
        boolean closed = false;
        if (actionViewShowing) {
            startCloseAnimation();
            actionViewShowing = false;
            isFixedSize = false;
            rightButtonListener = null;
            rightButtonText = "";
            askBarIsShowing = false;
            // The ask views were bound in setupViews during the show, so they are set here while
            // the sheet is known to be showing.
            askCounter.setText("");
            askBarWrapper.setVisibility(View.GONE);
            closed = true;
        }
        return closed;
    }

    /**
     * The page is told it is hidden, and the container is sent back, only when the sheet's exit
     * animation ends. This way the overlay stays visible for the whole slide-out.
     */
    private void startCloseAnimation() {
        clearAllAnimations();

        Animation closeAnimation = AnimationUtils.loadAnimation(activity, R.anim.exit_bottom);
        closeAnimation.setInterpolator(getInterpolator());
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayFragment.onPageHide();
                sendContainerToBack();
                container.setBackgroundColor(Color.WHITE);
                rootWrapper.setBackgroundColor(Color.WHITE);
                // Makes the header visible again in case setHeaderVisibility hid it, so the next
                // show starts with a visible header.
                actionViewHeader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation overlayBackgroundAnimation = AnimationUtils.loadAnimation(activity, R.anim.background_fade_out);
        overlayBackgroundAnimation.setInterpolator(getInterpolator());

        Animation mainContentAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_forward);
        mainContentAnimation.setFillAfter(true);
        mainContentAnimation.setInterpolator(getInterpolator());

        container.startAnimation(overlayBackgroundAnimation);
        containerWrapper.startAnimation(closeAnimation);
        mainLayout.startAnimation(mainContentAnimation);

        if (SDKVersionUtil.hasLollipop()) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Puts the status bar back to the app's red color from its black show-time color.
            window.setStatusBarColor(activity.getResources().getColor(R.color.quora_red));
        }
    }

    public void setHeaderVisibility(int visibility) {
        actionViewHeader.setVisibility(visibility);
    }

    /**
     * On rotation, the new root height is known only after the next layout, so fixHeight waits for
     * it. The listener removes itself so that it runs once. Nothing happens if the sheet was never
     * set up.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (rootWrapper != null) {
            rootWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fixHeight();
                    rootWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Sets up right button 0 from the options. A missing "text" reads as an empty string.
     * closeListener is attached even when the button is hidden for useAsCloseButton.
     */
    public void setNavigationButtons(JSONObject navigationButtonOptions, QOnClickListener closeListener) {
        String buttonTitle = navigationButtonOptions.optString("text");
        Boolean truncate = navigationButtonOptions.optBoolean("truncate", false);
        Boolean useAsClose = navigationButtonOptions.optBoolean("useAsCloseButton", false);
        String style = navigationButtonOptions.optString("style");

        TextView jsButton0 = (TextView) actionViewHeader.findViewById(R.id.action_view_right_button_0);

        if (jsButton0 != null) {
            if (useAsClose) {
                jsButton0.setVisibility(View.GONE);
            } else {
                jsButton0.setVisibility(View.VISIBLE);

                // reset the title
                setTitle("");
            }

            // Replace the "▾" caret character in the title with a caret drawable
            if (buttonTitle.contains("▾")) {
                buttonTitle = buttonTitle.replace("▾", "").trim();
                jsButton0.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().
                        getDrawable(R.drawable.ic_action_caret), null);
            }
            // Middle ellipsis with a width cap of half the screen. For example, on a 1080 px
            // screen the button is at most 540 px wide.
            if (truncate) {
                jsButton0.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                jsButton0.setMaxWidth(ScreenUtil.INSTANCE.getScreenWidth() / 2);
            }
            // The "done" style bolds the whole title through a span. Any other value, or a missing
            // one, gives plain text.
            if ("done".equals(style)) {
                SpannableString spanString = new SpannableString(buttonTitle);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(),
                        0);
                jsButton0.setText(spanString);
            } else {
                jsButton0.setText(buttonTitle);
            }
            PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton0, closeListener);
            Boolean buttonDisabled = navigationButtonOptions.optBoolean("disabled");
            jsButton0.setEnabled(!buttonDisabled);
            jsButton0.setTextColor(activity.getResources().getColorStateList(R.color.action_view_header_text));
        }
    }

    /**
     * Acts only if both right buttons exist in the header. The mere presence of "noRightButtons",
     * whatever its value, hides both buttons. A text button takes precedence over icon buttons.
     * The title is always reset, and a missing title hides it.
     */
    public void setPageAction(JSONObject pageActionOptions) {
        TextView[] jsButtons = getRightButtons();
        if (jsButtons != null && jsButtons.length >= 2 && jsButtons[0] != null && jsButtons[1] != null) {
            boolean noRightButtons = pageActionOptions.has("noRightButtons");
            if (noRightButtons) {
                resetRightButtons();
            } else {
                JSONObject rightTextButton = pageActionOptions.optJSONObject("rightTextButton");
                JSONArray rightIconButtons = pageActionOptions.optJSONArray("rightIconButtons");
                if (rightTextButton != null) {
                    setRightTextButton(rightTextButton);
                } else if (rightIconButtons != null) {
                    setRightIconButtons(rightIconButtons);
                }

            }

            setTitle(pageActionOptions.optString("title"));
        }
    }

    /**
     * A null or empty title clears the text and hides the view, so no blank title space is left in
     * the header.
     */
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) actionViewHeader.findViewById(R.id.action_view_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Always returns two entries. Either one can be null if the header layout lacks that id.
     */
    private TextView[] getRightButtons() {
        TextView jsButton0 = (TextView) actionViewHeader.findViewById(R.id.action_view_right_button_0);
        TextView jsButton1 = (TextView) actionViewHeader.findViewById(R.id.action_view_right_button_1);
        return new TextView[]{jsButton0, jsButton1};
    }

    /**
     * Hides the buttons and restores the default typeface, since icon buttons switch to the icon
     * font.
     */
    private void resetRightButtons() {
        TextView[] jsButtons = getRightButtons();
        if (jsButtons != null && jsButtons.length >= 2) {
            for (TextView jsButton : jsButtons) {
                if (jsButton != null) {
                    jsButton.setVisibility(View.GONE);
                    jsButton.setTypeface(Typeface.DEFAULT);
                }
            }
        }
    }

    /**
     * At most two icons are shown. With three entries, only the first two are used, and with one,
     * button 1 stays hidden after the reset. A malformed entry is logged and its slot stays
     * hidden.
     */
    private void setRightIconButtons(JSONArray rightIconButtons) {
        resetRightButtons();

        JSONObject rightIconButton;
        TextView[] jsButtons = getRightButtons();
        for (int i = 0; i < rightIconButtons.length() && i < jsButtons.length; i++) {
            try {
                rightIconButton = rightIconButtons.getJSONObject(i);

                setRightIconButton(i, jsButtons[i], rightIconButton);
            } catch (JSONException e) {
                QLog.e(TAG, "Error with setRightIconButtons", e);
            }
        }
    }

    /**
     * The index is captured, so a press reports {"buttonIndex": index}. The local listener shadows
     * the field, so icon buttons never change what getRightButtonListener returns.
     */
    private void setRightIconButton(final int index, TextView jsButton, JSONObject rightIconButton) {
        if (jsButton == null || activity == null || overlayFragment == null) {
            return;
        }

        String iconChar = rightIconButton.optString("iconChar");
        Boolean disabled = rightIconButton.optBoolean("disabled");

        jsButton.setVisibility(View.VISIBLE);
        jsButton.setTypeface(activity.getQIconFont());
        jsButton.setText(iconChar);
        jsButton.setEnabled(!disabled);
        jsButton.setTextColor(activity.getResources().getColorStateList(R.color.action_view_header_text));

        QOnClickListener rightButtonListener = new QOnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("buttonIndex", index);
                    overlayFragment.sendMessageToJavaScript("rightIconButtonPressed", jsonObject);
                } catch (JSONException e) {
                    QLog.e(TAG, e.getMessage(), e);
                }
            }
        };

        PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, rightButtonListener);

    }

    /**
     * Only button 0 is used, and resetRightButtons hides button 1. An empty or missing title keeps
     * the button's earlier text, but rightButtonText still becomes empty.
     */
    private void setRightTextButton(JSONObject rightTextButton) {
        if (activity == null || overlayFragment == null) {
            return;
        }

        TextView[] jsButtons = getRightButtons();
        resetRightButtons(); // So that only one button is shown
        TextView jsButton = jsButtons[0];

        if (jsButton != null) {
            rightButtonText = rightTextButton.optString("title");
            Boolean disabled = rightTextButton.optBoolean("disabled");
            if (!"".equals(rightButtonText)) {
                jsButton.setText(rightButtonText);
            }
            jsButton.setVisibility(View.VISIBLE);
            jsButton.setEnabled(!disabled);
            jsButton.setTextColor(activity.getResources().getColorStateList(R.color.action_view_header_text));

            rightButtonListener = new QOnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayFragment.sendMessageToJavaScript("rightTextButtonPressed");
                }
            };

            PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, rightButtonListener);
        }
    }

    /**
     * Each key is applied only when present, so partial updates leave the other parts unchanged.
     * The slide-in from the bar's own height runs only when the bar is not already visible.
     */
    public void showAskToolbar(JSONObject data) {
        askCounter.setVisibility(View.VISIBLE);

        if (data.has("currentCount")) {
            String currentCountAsString = data.optString("currentCount");
            askCounter.setText(currentCountAsString);

            try {
                // Example: "-5" turns the counter red and "12" turns it gray. "abc" is only
                // logged, and the counter keeps its previous color.
                if (Integer.parseInt(currentCountAsString) < 0) {
                    askCounter.setTextColor(ContextCompat.getColor(activity, R.color.quora_red));
                } else {
                    askCounter.setTextColor(ContextCompat.getColor(activity, R.color.toolbar_gray_text));
                }
            } catch (NumberFormatException e) {
                QLog.e(TAG, "Error trying to parse character count at Action View for " +currentCountAsString);
            }
        }

        if (data.has("anonToggleText")) {
            askAnonButton.setText(data.optString("anonToggleText"));
            askAnonButton.setVisibility(View.VISIBLE);
        }

        if (data.has("enabled")) {
            // A present but non-boolean "enabled" value reads as false and disables the submit
            // button.
            askSubmitButton.setEnabled(data.optBoolean("enabled", false));
        }

        if (data.has("buttonText")) {
            askSubmitButton.setText(data.optString("buttonText"));
        }

        Animation animation = new TranslateAnimation(
                0, 0, askBarWrapper.getHeight(), 0
        );
        animation.setDuration(200);

        if (askBarWrapper.getVisibility() != View.VISIBLE) {
            askBarWrapper.setVisibility(View.VISIBLE);
            askBarWrapper.startAnimation(animation);
        }
    }

    /**
     * Title of the last text button set, or an empty string after a close or when no title was
     * given. It is null until a text button is first set.
     */
    public String getRightButtonText() {
        return rightButtonText;
    }

    /**
     * Listener of the last text button set, or null after a close or before any text button.
     */
    public QOnClickListener getRightButtonListener() {
        return rightButtonListener;
    }
}
