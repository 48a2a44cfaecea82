/*
 * Hosts a web page together with a lookup field in the nav bar and an ask bar that slides up from
 * the bottom; the page drives the ask bar through showAskToolbar, hideAskToolbar, onPageReady and
 * the onAddQuestionSubmit* callbacks. Each edit of the field is debounced and sent to the page's
 * JavaScript as "addQuestionBarTextDidChange". The ask button either sends an "addQuestionSubmit"
 * message to the page (submit mode) or returns the typed text to the calling activity. The fields
 * isSubmit, pageReady and submitEnabled are shared by the watcher, the counter and the submit
 * path, and together they decide whether the button can fire.
 */
package com.caldavia.android.components.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldavia.android.R;
import com.caldavia.android.controls.QNavBar;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.model.RequestCodes;
import com.caldavia.android.util.QHandler;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QRunnable;
import com.caldavia.android.util.QThemeUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.QEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class LookupActivity extends ActionBarContentActivity {
    /**
     * Defaults for the character counter, used whenever the page's config omits the matching key.
     */
    private static final int MAX_CHARACTER_COUNT = 150;
    private static final int COUNT_WHEN_VISIBLE = 15;
    /**
     * With -1 the counter turns red only when the text is over the limit, e.g. 151 characters
     * against 150 gives a remaining count of -1.
     */
    private static final int COUNT_WHEN_WARNING = -1;
    private static final int FADE_ANIMATION_DURATION = 180;

    protected QEditText input;
    private View clearButton;
    private View searchIcon;
    private View voiceButton;
    private CheckBox anonButton;
    private Button askButton;
    private TextView promptText;
    private TextView counter;
    private FrameLayout askBarWrapper;

    /**
     * Until the page reports ready, enableSubmit does nothing, so the button cannot be turned on
     * early.
     */
    private boolean pageReady = false;
    private boolean isSubmit = false, initialIsSubmit = false;
    private boolean submitEnabled = true;
    private boolean askBarIsShowing = false;

    private InputTextWatcher inputTextWatcher;
    /**
     * Per-page limits: showAskToolbar(JSONObject) overwrites them on every call, falling back to
     * the constants above.
     */
    private int maxCharacterCount = MAX_CHARACTER_COUNT;
    private int countWhenVisible = COUNT_WHEN_VISIBLE;
    private int countWhenWarning = COUNT_WHEN_WARNING;

    @Override
    public String getUrl() {
        return QHost.baseURLWithPath("/api/mobile_app_lookup_bar");
    }

    /**
     * The lookup screen's own views (the ask bar), added over the page that ContentActivity lays
     * out.
     */
    protected int getViewResource() {
        return R.layout.activity_lookup;
    }

    @Override
    protected void onResume() {
        super.onResume();
        input.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("fromFeedAnimation", false)) {
            overridePendingTransition(R.anim.background_fade_in, R.anim.no_op_anim);
        }

        super.onCreate(savedInstanceState);
        // The ask bar is inflated into the content root here, so the ask_bar_wrapper lookup below
        // depends on this line running first.
        getLayoutInflater().inflate(getViewResource(), getActivityContentBinding().getRoot());

        QWebViewController webViewController = getWebViewController();
        if (webViewController != null) {
            webViewController.disablePullToRefresh();
        }

        askBarWrapper = (FrameLayout) findViewById(R.id.ask_bar_wrapper);

        counter = (TextView) askBarWrapper.findViewById(R.id.text_counter);
        anonButton = (CheckBox) askBarWrapper.findViewById(R.id.inline_anon_button);
        promptText = (TextView) askBarWrapper.findViewById(R.id.prompt_text);
        askButton = (Button) askBarWrapper.findViewById(R.id.ask_button);
        initialIsSubmit = false;

        // Paired with the removal in onDestroy; without it the broadcaster would keep calling back
        // into a destroyed activity.
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback);
    }

    @Override
    protected void onDestroy() {
        QMessageBroadcaster.INSTANCE.remove(MessageDict.UPDATE_THEME, updateThemeCallback);
        super.onDestroy();
    }

    /**
     * Reapplies the current theme to the layout, the nav bar and the lookup bar whenever an
     * UPDATE_THEME message arrives.
     */
    private IMessageHandlerCallback updateThemeCallback = new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject data, QWebViewController webViewController) {
            QThemeUtil.applyThemeForLayout(LookupActivity.this);
            QThemeUtil.applyThemeForNavBar(LookupActivity.this, getNavBar());
            QThemeUtil.applyThemeForLookupBar(LookupActivity.this, getNavBar());
        }
    };

    @Override
    protected void setUpNavBar() {
        QNavBar navBar = getNavBar();
        navBar.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeMenuItemClicked();
            }
        });
        navBar.setNavBarType(QNavBar.NavBarType.LOOKUP);
        View lookupBar = navBar.findViewById(R.id.lookup_bar);
        lookupBar.setVisibility(View.VISIBLE);

        // input is assigned only here, and onResume, onPageReady and the watcher all dereference
        // it.
        input = (QEditText) lookupBar.findViewById(R.id.lookup_edittext);
        clearButton = lookupBar.findViewById(R.id.clear_button);
        searchIcon = lookupBar.findViewById(R.id.lookup_search);
        voiceButton = lookupBar.findViewById(R.id.search_voice_btn);
        int navBarHeight = getResources().getDimensionPixelSize(R.dimen.lookup_bar_height);

        input.setMinHeight(navBarHeight);
        // Puts the cursor after any text the field already holds.
        input.setSelection(input.getText().length());
        inputTextWatcher = new InputTextWatcher();
        input.addTextChangedListener(inputTextWatcher);
        input.setOnEditorActionListener(new inputActionListener());

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer();
            }
        });

        // Shows the voice button only when some installed activity can handle a speech-recognition
        // intent.
        Intent checkSpeechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(checkSpeechIntent, 0);
        if (infos.isEmpty()) {
            voiceButton.setVisibility(View.GONE);
        } else {
            voiceButton.setVisibility(View.VISIBLE);
        }

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.requestFocus();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which swaps the clear button back to the
                // voice button and leaves submit mode.
                input.setText("");
                input.setSelection(0);
            }
        });
    }

    @Override
    protected void overrideActivityCloseAnimation() {
        // Mirrors the fade-in chosen in onCreate, so a screen opened from the feed also closes
        // with a fade.
        if (getIntent().getBooleanExtra("fromFeedAnimation", false)) {
            overridePendingTransition(0, R.anim.background_fade_out);
        } else {
            super.overrideActivityCloseAnimation();
        }
    }

    @Override
    public void setTitle(CharSequence cs) {
        // Don't do anything
    }

    /**
     * Keys absent from config come back as empty strings, false or the default limits. The
     * button's enabled state changes only when "enabled" is present. The counter is rechecked
     * afterwards because it depends on the isSubmit value set here.
     */
    public void showAskToolbar(JSONObject config) {
        String text = config.optString("text");
        String buttonText = config.optString("buttonText");
        String toggleText = config.optString("anonToggleText");

        isSubmit = config.optBoolean("isSubmit", false);

        if (config.has("enabled")) {
            askButton.setEnabled(config.optBoolean("enabled", false));
        }

        maxCharacterCount = config.optInt("maxCharacterCount", MAX_CHARACTER_COUNT);
        countWhenWarning = config.optInt("countWhenWarning", COUNT_WHEN_WARNING);
        countWhenVisible = config.optInt("countWhenVisible", COUNT_WHEN_VISIBLE);

        showAskToolbar(text, buttonText, toggleText);
        checkTextCounter();
    }

    /**
     * The bar slides up by its own height and becomes VISIBLE only when the animation ends.
     * askBarIsShowing stops a second call from restarting the slide while the first one is still
     * running.
     */
    public void showAskToolbar(String text, String buttonText, String toggleText) {
        Animation showAskBar = new TranslateAnimation(0, 0, askBarWrapper.getHeight(), 0);
        showAskBar.setDuration(200);
        showAskBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                askBarWrapper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // In submit mode the button sends the text to the page. Otherwise it hands the text back
        // to the caller as "questionFromSearch" and closes this screen.
        if (isSubmit) {
            anonButton.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.GONE);
            askButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit((input.getText()).toString());
                }
            });
        } else {
            anonButton.setVisibility(View.GONE);
            promptText.setVisibility(View.VISIBLE);
            askButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("questionFromSearch", input.getText().toString());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }

        // The toggle text has the final say over the checkbox: empty text hides it even in submit
        // mode, and non-empty text shows it even outside submit mode.
        if ("".equals(toggleText)) {
            anonButton.setVisibility(View.GONE);
        }else {
            anonButton.setText(toggleText);
            anonButton.setVisibility(View.VISIBLE);
        }

        promptText.setText(text);
        askButton.setText(buttonText);

        if (askBarWrapper.getVisibility() != View.VISIBLE && !askBarIsShowing) {
            askBarIsShowing = true;
            askBarWrapper.startAnimation(showAskBar);
        }
        input.requestFocus();
    }

    /**
     * The bar is set to GONE as soon as the slide begins rather than when it ends. Clearing
     * isSubmit here does not recheck the counter; that happens on the next edit.
     */
    public void hideAskToolbar() {
        Animation hideAnimation = new TranslateAnimation(0, 0, 0, askBarWrapper.getHeight());
        hideAnimation.setDuration(200);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                askBarWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        if (askBarWrapper.getVisibility() == View.VISIBLE && askBarIsShowing) {
            askBarIsShowing = false;
            askBarWrapper.startAnimation(hideAnimation);
        }

        isSubmit = false;
    }

    /**
     * cursorLocation must lie between 0 and the length of text.
     */
    public void updateLookupText(String text, int cursorLocation) {
        input.setText(text);
        input.setSelection(cursorLocation);
    }

    private void displaySpeechRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Asks for free-form recognition. If no recognizer is installed, the user sees a toast
            // instead of a crash.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, RequestCodes.SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException activityNotFound) {
            QLog.w(TAG, "No activity found to handle RECOGNIZE_SPEECH", activityNotFound);
            Toast.makeText(this, getResources().getString(R.string.no_speech_recognizer), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first match is used, and the cursor is placed after it; setting the text
            // also runs the watcher, as typing would.
            String best = matches.get(0);
            // Choose the first one
            input.setText(best);
            input.setSelection(best.length());
        }

        // Runs for every result, not only speech results, before the result is handed on to the
        // superclass.
        overrideActivityOpenAnimation();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores full opacity after fakeDisableSubmit. The button reference is null-checked because
     * the ask bar may not have been inflated yet.
     */
    protected void enableSubmit() {
        if (askButton != null && pageReady) {
            askButton.setAlpha(1.0f);
            submitEnabled  = true;
            askButton.setEnabled(true);
        }
    }

    // Looks disabled, but the button itself stays enabled.
    private void fakeDisableSubmit() {
        // A tap still reaches the click handler and submit, since neither the button's enabled
        // state nor submitEnabled changes; only the opacity shows the text is too long.
        askButton.setEnabled(true);
        askButton.setAlpha(0.5f);
    }

    protected void disableSubmit() {
        if (askButton != null) {
            askButton.setEnabled(false);
        }
        // Cleared even when the button is missing, so submit refuses to send until enableSubmit
        // runs again.
        submitEnabled = false;
    }

    public boolean isAnonymous() {
        return anonButton.isChecked();
    }

    /**
     * Example with the defaults: 140 characters leaves 10, which is within 15, so the counter
     * shows "10" in gray and the button is enabled; 152 characters leaves -2, so the counter shows
     * red and the button is dimmed.
     */
    private void checkTextCounter() {
        if (!isSubmit) {
            counter.setVisibility(View.GONE);
            return;
        }

        Editable text = input.getText();
        int remainingCount = maxCharacterCount - text.length();

        if (remainingCount <= countWhenVisible) {
            setCounterVisibility(View.VISIBLE);
            counter.setText(String.valueOf(remainingCount));

            int id = remainingCount <= countWhenWarning ? R.color.quora_red : R.color.toolbar_gray_text;
            int color = QUtil.getColor(getResources(), id);
            counter.setTextColor(color);

            if (remainingCount < 0) {
                fakeDisableSubmit();
            } else {
                enableSubmit();
            }
        } else {
            setCounterVisibility(View.GONE);
            enableSubmit();
        }
    }

    private void setCounterVisibility(int visibility) {
        // Starts a fade only on a real change, fading in from hidden or fading out from visible.
        if (counter.getVisibility() == visibility) {
            return;
        }

        Animation animation;
        if (counter.getVisibility() != View.VISIBLE) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(FADE_ANIMATION_DURATION);

        counter.startAnimation(animation);
        counter.setVisibility(visibility);
    }

    /**
     * With an empty field the button stays off; the first edit enables it later through
     * afterTextChanged.
     */
    public void onPageReady() {
        pageReady = true;
        if (input.getText().length() > 0) {
            enableSubmit();
        }
    }

    private class inputActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action submits, but returning true consumes every editor action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit(v.getText().toString());
            }
            return true;
        }
    }

    /**
     * Debounces edits: each change cancels the pending post and re-posts it, so the page hears the
     * text 500 ms after the last keystroke. For example, typing "cat" quickly sends a single
     * message containing "cat".
     */
    private class InputTextWatcher implements TextWatcher {
        private static final int DEBOUNCE_WAIT_MS = 500;

        private Handler inputHandler;
        private Runnable inputRunnable;
        JSONObject correctionData;

        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            if (sequence == null) {
                QLog.e(TAG, "Input char sequence is null at onTextChanged");
                return;
            }

            // The handler and runnable are created on the first edit. The runnable reads
            // correctionData when it runs, so it always sends the latest text.
            if (inputHandler == null) {
                inputRunnable = new QRunnable(TAG) {
                    @Override
                    public void tryRun() {
                        QWebViewController webViewController = getWebViewController();
                        if (webViewController != null) {
                            webViewController.sendMessageToJavaScript("addQuestionBarTextDidChange", correctionData);
                        }
                    }
                };
                inputHandler = new QHandler(TAG);
            }

            inputHandler.removeCallbacks(inputRunnable);

            correctionData = new JSONObject();
            try {
                correctionData.put("text", sequence.toString());

                QWebViewController webViewController = getWebViewController();
                if (webViewController != null) {
                    // i1 is the number of characters that were replaced. With initialIsSubmit set
                    // and nothing replaced, the text goes out immediately as
                    // "askToolbarButtonPressed" instead of being debounced.
                    if (initialIsSubmit && i1 == 0) {
                        webViewController.sendMessageToJavaScript("askToolbarButtonPressed", correctionData);
                    } else {
                        inputHandler.postDelayed(inputRunnable, DEBOUNCE_WAIT_MS);
                    }
                }
            } catch (JSONException e) {
                QLog.e(TAG, "Failed to send addQuestionBarTextDidChange", e);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // An emptied field also leaves submit mode. The counter check runs last, so an
            // over-limit text ends up dimmed even after enableSubmit has run.
            if (editable.length() == 0) {
                clearButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                isSubmit = false;
                initialIsSubmit = false;
            } else {
                clearButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
                enableSubmit();
            }
            checkTextCounter();
        }
    }

    public void onAddQuestionSubmitDone(JSONObject response) {

        // With neither url nor html in the response, the screen simply closes.
        if (!(response.has("url") || response.has("html"))) {
            // Dismiss on success.
            finish();
        } else {
            Intent intent = new Intent(this, ActionBarContentActivity.class);

            String url = response.optString("url");
            if (!url.isEmpty()) {
                intent.putExtra("url", url);
            }
            String html = response.optString("html");
            if (!html.isEmpty()) {
                // The HTML goes through the key-value store, and the intent carries only a flag
                // telling the next screen to read it.
                QKeyValueStore.setString("cachedHtml", html);
                intent.putExtra("hasCachedHtml", true);
            }

            // "modal" opens the page on top of this screen, and "current" replaces this screen
            // with it. Any other target opens nothing, and the button stays disabled from submit.
            if (response.optString("target").equals("modal")) {
                startActivity(intent);
            } else if (response.optString("target").equals("current")) {
                startActivity(intent);
                finish();
            }
        }
    }

    public void onAddQuestionSubmitCancelled(JSONObject response) {
        // On question resistance, the first occurrence of the matched phrase is selected. In
        // either branch the button stays disabled until the next edit runs enableSubmit.
        if (response.has("question_resistance")) {
            String matchedPhrase = response.optString("qr_matched_phrase");
            String continueText = response.optString("qr_continue_text");

            if (!matchedPhrase.isEmpty()) {
                int matchIdx = input.getText().toString().indexOf(matchedPhrase);
                if (matchIdx >= 0) {
                    input.setSelection(matchIdx, matchIdx + matchedPhrase.length());
                }
            }

            if (continueText.isEmpty()) {
                disableSubmit();
            }
        } else {
            enableSubmit();
        }
    }

    public void onAddQuestionSubmitError() {
        Toast.makeText(this, getString(R.string.add_question_error), Toast.LENGTH_LONG).show();
        // The button is re-enabled so the user can try again.
        enableSubmit();
    }

    /**
     * Empty or whitespace-only text is ignored. Disabling before sending means a second tap cannot
     * send the same question twice.
     */
    private void submit(String text) {
        text = text.trim();
        if (!askButton.isEnabled() || !submitEnabled || text.isEmpty()) {
            return;
        }
        disableSubmit();

        try {
            JSONObject data = new JSONObject();
            data.put("question_text", text);
            data.put("is_anonymous", isAnonymous());
            // If the intent has no "sourceUrl", putting null drops the source_path key from the
            // payload.
            data.put("source_path", getIntent().getStringExtra("sourceUrl"));
            data.put("use_soft_rules", false);

            QWebViewController webViewController = getWebViewController();
            // If there is no web view controller, nothing is sent and the button stays disabled.
            if (webViewController != null) {
                webViewController.sendMessageToJavaScript("addQuestionSubmit", data);
            }
        } catch (JSONException e) {
            // The button is re-enabled because no message reached the page.
            e.printStackTrace();
            enableSubmit();
        }
    }
}
