/*
 * Runs a lookup and ask screen: a web fragment sits under an input bar whose text may start with a
 * fixed, protected prefix. Every edit passes through InputTextWatcher, which forwards the text to
 * the page's JavaScript and updates the clear and voice buttons, the submit state and the
 * remaining-character counter. The page calls back through showAskToolbar, hideAskToolbar,
 * onPageReady and the onAddQuestionSubmit methods, and submit sends the question text without the
 * prefix. The input filter and the watcher share prefixText, isSubmit and questionMarkAdded, and
 * are detached around edits made by the code so those edits are neither blocked nor fed back into
 * themselves.
 */
package com.caldavia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import androidx.core.app.TaskStackBuilder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.view.QEditText;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.controls.login.LoginManager;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must set prefixText before setupLookupInputBox runs, because the initial text, the
 * input filter and the clear button all read it.
 */
public class LookupActivity extends ActionBarContentActivity {
  /**
   * Used again in onActivityResult to recognise the speech recognizer's reply.
   */
  private static final int SPEECH_REQUEST_CODE = 0;
  private static final int FADE_ANIMATION_DURATION = 180;
  private static final int MAX_CHARACTER_COUNT = 150;
  /**
   * The counter appears once the remaining count drops to this value or below. showAskToolbar can
   * replace it with a value sent by the page.
   */
  private static final int COUNT_WHEN_VISIBLE = 15;
  /**
   * Remaining counts at or below this are drawn in the warning color. With the default of -1, that
   * happens only once the text is over the limit.
   */
  private static final int COUNT_WHEN_WARNING = -1;

  protected String suggestionsUrl;
  protected QEditText input;
  private TextView counter;
  private Button askButton;
  private CheckBox anonButton;
  private TextView promptText;
  private FrameLayout askBarWrapper;
  private RelativeLayout customActionBar;
  private LinearLayout homeButtonArea;
  private InputFilter filter;
  private InputFilter[] inputFilters;
  private InputTextWatcher inputTextWatcher;
  private ToolTipView resistanceToolTipView;
  private ToolTipRelativeLayout resistanceToolTip;

  private View clearButton;
  private View searchIcon;
  private View voiceButton;

  private boolean isVoice = false;
  private String prefixText = "";
  private boolean pageReady = false;
  private boolean isSubmit = false;
  /**
   * Records whether the screen was launched in submit mode. It stays true until the text is
   * emptied while there is no prefix, even if isSubmit changes in between.
   */
  private boolean initialIsSubmit = false;
  private boolean submitEnabled = true;
  private boolean askBarIsShowing = false;
  /**
   * Set by showToolTip and cleared when the tooltip is tapped or the text changes.
   * onConfigurationChanged uses it to decide whether to show the tooltip again.
   */
  private boolean resistanceToolTipViewDisplayed = false;

  /**
   * The last resistance tooltip text, kept so it can be shown again after a configuration change.
   */
  private SpannableStringBuilder rtext;
  /**
   * Installed in place of the prefix filter while the code itself rewrites the text.
   */
  private InputFilter[] emptyFilters = new InputFilter[0];

  // dynamically set via JS
  private int maxCharacterCount = MAX_CHARACTER_COUNT;
  private int countWhenVisible = COUNT_WHEN_VISIBLE;
  private int countWhenWarning = COUNT_WHEN_WARNING;

  /**
   * Returning true consumes every editor action. The action only hides the keyboard and never
   * submits.
   */
  private class inputActionListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Always hide the keyboard.
      View view = getCurrentFocus();
      if (view != null) {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      return true;
    }
  }

  private class InputTextWatcher implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      JSONObject data = new JSONObject();
      try {
        data.put("text", s);
        QWebViewFragment f = getFragment();
        if (f != null) {
          // A pure insertion (nothing replaced) on a screen launched in submit mode is first
          // reshaped into a question, then sent as an ask-button press instead of a plain text
          // change. fixQuestionCapsAndPunctuation detaches this watcher, so it does not trigger
          // itself.
          if (initialIsSubmit && before == 0) {
            fixQuestionCapsAndPunctuation(false);
            f.sendMessageToJavaScript("askToolbarButtonPressed", data);
          } else {
            f.sendMessageToJavaScript("addQuestionBarTextDidChange", data);
          }
        }
      } catch (JSONException e) {
        QLog.e(ContentActivity.TAG, "Failed to send addQuestionBarTextDidChange", e);
      }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void afterTextChanged(Editable s) {
      // Any edit dismisses a resistance tooltip that is still showing.
      if (resistanceToolTipView != null && resistanceToolTipViewDisplayed) {
        resistanceToolTipViewDisplayed = false;
        resistanceToolTipView.remove();
      }
      int pLength = prefixText.length();
      // In submit mode this keeps exactly one trailing '?'. With prefix "Topic: " (7 chars),
      // typing "a" gives "Topic: a", so the first branch turns it into "Topic: A?". If only "?" is
      // left after the prefix, it is removed. A doubled "??" at the end loses one mark.
      if (isSubmit) {
        // Filters are lifted because the replace calls below could otherwise be rewritten by the
        // prefix filter.
        disableInputFilters();
        if(s.length() >= pLength + 1 && (s.charAt(s.length() - 1) != '?' && !questionMarkAdded)) {
          fixQuestionCapsAndPunctuation(false);
        } else if(questionMarkAdded && s.length() == pLength + 1 && s.charAt(pLength) == '?') {
          s.replace(s.length() - 1, s.length(), "");
        } else if(questionMarkAdded && s.length() >= pLength + 2 && 
            s.charAt(s.length() - 1) == '?' && s.charAt(s.length() - 2) == '?') {
          s.replace(s.length() - 1, s.length(), "");
        }
        enableInputFilters();
      }
      // Text reduced to just the prefix resets questionMarkAdded, so the next typed character gets
      // a fresh '?'.
      if(s.length() == pLength) {
        questionMarkAdded = false;
        clearButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
        // With no prefix, an empty box leaves submit mode. With a prefix, the mode is kept but
        // submit is disabled.
        if(pLength == 0) {
          isSubmit = false;
          initialIsSubmit = false;
        } else {
          disableSubmit();
        }
      } else {
        clearButton.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
        enableSubmit();
      }
      checkTextCounter();
    }
  }

  @Override
  protected int getViewResource() {
    return R.layout.activity_lookup_first_generation;
  }

  @Override
  protected String getUrl() {
    // Falls back to the fixed lookup path when no url extra was given. Either path is resolved
    // against QHost's base URL.
    return (suggestionsUrl == null ?
        QHost.baseURLWithPath("/api/mobile_app_lookup_bar") : QHost.baseURLWithPath(suggestionsUrl));
  }

  @Override
  public void setTitle(CharSequence title) {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // Fades in only when launched with fromFeedAnimation. overrideActivityCloseAnimation plays the
    // matching fade on close.
    if (intent.getBooleanExtra("fromFeedAnimation", false)) {
      overridePendingTransition(R.anim.background_fade_in, R.anim.no_op_anim);
    }

    // Assigned before super.onCreate, so any call to getUrl made from there already sees the
    // extra.
    suggestionsUrl = intent.getStringExtra("url");
    super.onCreate(savedInstanceState);
    prefixText = intent.getStringExtra("prefixText");
    // Turns the extra "Topic" into "Topic: ". A null or empty extra becomes "", which also leaves
    // the input filter off.
    if (!"".equals(prefixText) && prefixText != null) {
      prefixText += ": ";
    } else {
      prefixText = "";
    }
    QWebViewFragment f = getFragment();
    if (f != null) {
      f.disablePullToRefresh();
    }

    customActionBar = (RelativeLayout) findViewById(R.id.custom_actionbar_wrapper);
    setupLookupInputBox();
    homeButtonArea = (LinearLayout) findViewById(R.id.home_button_area);
    homeButtonArea.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Three ways out: a post-auth launch goes to the login flow's activity; a task needing
        // recreation rebuilds the parent stack first; otherwise the screen closes. In the last two
        // cases finish runs only when informClose returns false.
        if (getIntent().getBooleanExtra("isPostAuthUrl", false)) {
          LoginManager.INSTANCE.startActivityForCurrentLoginState(LookupActivity.this);
        } else if (upIntent != null && shouldUpRecreateTask) {
          TaskStackBuilder.create(LookupActivity.this)
              .addNextIntentWithParentStack(upIntent)
              .startActivities();
          if (!getFragment().informClose()) {
            finish();
          }
        } else if (!getFragment().informClose()) {
          finish();
        }
      }
    });

    counter = (TextView) findViewById(R.id.text_counter);
    askBarWrapper = (FrameLayout) findViewById(R.id.ask_bar_wrapper);
    anonButton = (CheckBox) findViewById(R.id.inline_anon_button);
    promptText = (TextView) findViewById(R.id.prompt_text);
    askButton = (Button) findViewById(R.id.ask_button);
    resistanceToolTip = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
    isVoice = intent.getBooleanExtra("voice", false);
    // Focus is dropped and the recognizer is started 100 ms later instead of immediately.
    if(isVoice) {
      input.clearFocus();
      new Handler().postDelayed(new Runnable() {
        public void run() {
          displaySpeechRecognizer();
        }
      }, 100);
    }
    isSubmit = intent.getBooleanExtra("isSubmit", false);
    initialIsSubmit = isSubmit;
    // In submit mode a non-empty initialText is reshaped in the box. The JSON message still
    // carries the raw initialText, not the reshaped box text.
    if (isSubmit) {
      JSONObject data = new JSONObject();
      try {
        String initialText = intent.getStringExtra("initialText");
        if (initialText != null && !"".equals(initialText)) {
          data.put("text", initialText);
          if (f != null) {
            fixQuestionCapsAndPunctuation(false);
            f.sendMessageToJavaScript("askToolbarButtonPressed", data);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Binds the input bar's views, seeds the text as prefix plus initialText with the cursor at the
   * end, and installs the prefix filter, the watcher and the button handlers.
   */
  public void setupLookupInputBox() {
    View lookupInputBox = findViewById(R.id.lookup_input_box);
    lookupInputBox.setVisibility(View.VISIBLE);

    input = (QEditText) lookupInputBox.findViewById(R.id.lookup_edittext);
    clearButton = lookupInputBox.findViewById(R.id.clear_button);
    searchIcon = lookupInputBox.findViewById(R.id.search_button);
    voiceButton = lookupInputBox.findViewById(R.id.search_voice_btn);
    int lookupBarHeight = (int)getResources().getDimensionPixelSize(R.dimen.lookup_bar_height);
    input.setMinHeight(lookupBarHeight);

    Intent intent = getIntent();
    String hint = intent.getStringExtra("placeholderText");
    String initialText = intent.getStringExtra("initialText");

    if (hint != null) {
      input.setHint(hint);
    }
    if (initialText != null) {
      input.setText(prefixText + initialText);
    } else {
      input.setText(prefixText);
    }
    input.setSelection(input.getText().length());

    // Keeps the prefix from being edited. For each example, take prefixText "Topic: " (7 chars)
    // and dest as the current text.
    filter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
          int dstart, int dend) {
        // keep the prefix when deleting inside it
        if (dend <= prefixText.length() && start == end) {
          return dest.subSequence(dstart, dend);
        // move the cursor to the end of the text instead of inserting inside the prefix
        } else if (dend < prefixText.length() && dstart == dend) {
          if (dest.length() == 0) {
            return prefixText + source;
          }
          int length = dest.length();
          if ("?".equals(dest.subSequence(length - 1, length).toString())) {
            input.setSelection(length - 1);
          } else {
            input.setSelection(length);
          }
          return "";
        // disallow this input from changing prefixText
        } else if (dend < prefixText.length()) {
          input.setSelection(prefixText.length());
          return dest.subSequence(dstart, dend);
        // prevent input from overwriting prefixText
        } else if (dstart < prefixText.length()) {
          return dest.subSequence(dstart, prefixText.length()) + source.toString();
        // drop whitespace-only input right after prefixText
        } else if (dstart == dend && dstart == prefixText.length()) {
          String tempSource = source.toString().trim();
          if (tempSource.length() == 0) {
            return "";
          }
        }
        return null; // keep original
      }
    };
    inputFilters = new InputFilter[] { filter };
    // enableInputFilters does nothing when prefixText is empty, so without a prefix no filter is
    // installed.
    enableInputFilters();
    inputTextWatcher = new InputTextWatcher();
    input.addTextChangedListener(inputTextWatcher);
    input.setOnEditorActionListener(new inputActionListener());
    voiceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displaySpeechRecognizer();
      }
    });

    Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(voiceIntent, 0);
    // The voice button is shown only when some activity can handle the speech intent.
    if (resolveInfos.isEmpty()) {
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
        // Without lifting the filter, replacing "Topic: abc" with "Topic: " hits the
        // partial-overlap branch and returns the prefix twice, giving "Topic: Topic: ".
        disableInputFilters();
        input.setText("" + prefixText);
        input.setSelection(prefixText.length());
        enableInputFilters();
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    input.setMaxLines(getResources().getInteger(R.integer.inputMaxLines));
    // Rebuilds the layout params of the action bar, ask bar, shadow and input-bar icons from the
    // dimension resources for the new configuration.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Resources resources = getResources();
        int defaultHeight = resources.getDimensionPixelSize(R.dimen.actionbar_height);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(defaultHeight, defaultHeight);
        homeButtonArea.setLayoutParams(lp);
        View homeButton = homeButtonArea.findViewById(R.id.home_button);
        LinearLayout.LayoutParams homeButtonLP = new LinearLayout.LayoutParams(defaultHeight, defaultHeight);
        homeButtonLP.gravity = Gravity.CENTER_VERTICAL;
        homeButton.setLayoutParams(homeButtonLP);

        RelativeLayout.LayoutParams askBarWrapperLP = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        askBarWrapperLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The -5 dp top margin pulls the ask bar wrapper up over whatever lies above it.
        askBarWrapperLP = QUtil.setMargins(askBarWrapperLP, 0, MetricsUtil.dpToPx(-5), 0, 0);
        askBarWrapper.setLayoutParams(askBarWrapperLP);

        FrameLayout.LayoutParams askBarLP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, defaultHeight);
        RelativeLayout askBar = (RelativeLayout) findViewById(R.id.ask_bar);
        askBar.setBackgroundResource(R.drawable.ask_bar_background);
        askBarLP.gravity = Gravity.BOTTOM;
        askBar.setLayoutParams(askBarLP);

        int dropShadowHeight = resources.getDimensionPixelSize(R.dimen.drop_shadow_height);
        FrameLayout.LayoutParams dropLP = new FrameLayout.LayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT, dropShadowHeight);
        View dropShadow = findViewById(R.id.drop_shadow);
        dropShadow.setLayoutParams(dropLP);
        dropShadow.setBackgroundResource(R.drawable.drop_shadow);

        float textSize = (float) resources.getDimension(R.dimen.lookup_bar_text_size);
        int lookupBarHeight = resources.getDimensionPixelSize(R.dimen.lookup_bar_height);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int topPadding = resources.getDimensionPixelSize(R.dimen.lookup_edittext_top_padding);
        int bottomPadding = resources.getDimensionPixelSize(R.dimen.lookup_edittext_bottom_padding);
        input.setPadding(0, topPadding, MetricsUtil.dpToPx(10), bottomPadding);
        input.setMinHeight(lookupBarHeight);
        FrameLayout.LayoutParams buttonLP = new FrameLayout.LayoutParams(lookupBarHeight,
            lookupBarHeight);
        buttonLP.gravity = Gravity.CENTER;
        clearButton.setLayoutParams(buttonLP);
        voiceButton.setLayoutParams(buttonLP);

        int iconSize = (int)resources.getDimensionPixelSize(R.dimen.lookup_bar_right_icon_size);
        FrameLayout.LayoutParams iconLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconLP.gravity = Gravity.CENTER;
        ImageView clearIcon = (ImageView) findViewById(R.id.clear_icon);
        clearIcon.setLayoutParams(iconLP);
        ImageView voiceIcon = (ImageView) findViewById(R.id.voice_icon);
        voiceIcon.setLayoutParams(iconLP);

        int searchIconWidth = resources.getDimensionPixelSize(R.dimen.lookup_search_icon_width);
        RelativeLayout.LayoutParams searchIconLP = new RelativeLayout.LayoutParams(
            searchIconWidth, lookupBarHeight);
        searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Avoid errors on older SDKs
        if (SDKVersionUtil.hasJellyBeanMR1()) {
          searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        searchIconLP = QUtil.setMargins(searchIconLP, MetricsUtil.dpToPx(2), 0, 0, 0);
        searchIcon.setLayoutParams(searchIconLP);
      }
    });

    // A visible resistance tooltip is removed and rebuilt from rtext 100 ms later, so it is
    // measured against the new layout.
    if (resistanceToolTipViewDisplayed && rtext != null) {
      resistanceToolTipView.remove();
      new Handler().postDelayed(new Runnable() {
        public void run() {
          showToolTip(rtext);
        }
      }, 100);
    }
  }

  @Override
  protected void overrideActivityCloseAnimation() {
    if (getIntent().getBooleanExtra("fromFeedAnimation", false)) {
      overridePendingTransition(0, R.anim.background_fade_out);
    } else {
      super.overrideActivityCloseAnimation();
    }
  }

  @Override
  protected void overrideActivityOpenAnimation() {
    // A voice launch shows no open transition. onActivityResult calls this again after the
    // recognizer returns.
    if (isVoice) {
      overridePendingTransition(0, 0);
    } else {
      super.overrideActivityOpenAnimation();
    }
  }

  /**
   * Applies a page request. Missing counter keys fall back to 150, -1 and 15, and the text is
   * reshaped only when the request flips submit mode.
   */
  public void showAskToolbar(JSONObject data) {
    String text = data.optString("text");
    String buttonText = data.optString("buttonText");
    String anonToggleText = data.optString("anonToggleText");
    boolean oldIsSubmit = isSubmit;
    isSubmit = data.optBoolean("isSubmit", false);
    if (oldIsSubmit != isSubmit) {
      fixQuestionCapsAndPunctuation(false);
    }
    if (data.has("enabled")) {
      // The button's enabled state changes only when the page sends an explicit "enabled" key.
      askButton.setEnabled(data.optBoolean("enabled", false));
    }
    maxCharacterCount = data.optInt("maxCharacterCount", 150);
    countWhenWarning = data.optInt("countWhenWarning", -1);
    countWhenVisible = data.optInt("countWhenVisible", 15);
    showAskToolbar(text, buttonText, anonToggleText);
    checkTextCounter();
  }

  /**
   * Slides the bar up from its own height. It is marked VISIBLE only when the animation ends, so
   * askBarIsShowing is what blocks a second start while the slide is running.
   */
  public void showAskToolbar(String text, String buttonText, String anonToggleText) {
    TranslateAnimation animation = new TranslateAnimation(0, 0,
        askBarWrapper.getHeight(), 0);
    animation.setDuration(200);
    animation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        askBarWrapper.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationStart(Animation animation) {}
    });
    // In submit mode the button submits the box text. Otherwise it trims and reshapes the text,
    // then tells the page the button was pressed.
    if (isSubmit) {
      anonButton.setVisibility(View.VISIBLE);
      promptText.setVisibility(View.GONE);
      askButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          submit(input.getText().toString());
        }
      });
    } else {
      anonButton.setVisibility(View.GONE);
      promptText.setVisibility(View.VISIBLE);
      askButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QWebViewFragment f = getFragment();
          LookupActivity.this.fixQuestionCapsAndPunctuation(true);
          f.sendMessageToJavaScript("askToolbarButtonPressed");
        }
      });
    }
    // An empty toggle label hides the anonymous checkbox, even in submit mode.
    if ("".equals(anonToggleText)) {
      anonButton.setVisibility(View.GONE);
    } else {
      anonButton.setText(anonToggleText);
      anonButton.setVisibility(View.VISIBLE);
    }
    promptText.setText(text);
    askButton.setText(buttonText);
    if (askBarWrapper.getVisibility() != View.VISIBLE && !askBarIsShowing) {
      askBarIsShowing = true;
      askBarWrapper.startAnimation(animation);
    }
    input.requestFocus();
  }

  /**
   * The bar is hidden as soon as the slide starts. Submit mode ends whether or not the bar was
   * showing.
   */
  public void hideAskToolbar() {
    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, askBarWrapper.getHeight());
    animation.setDuration(200);
    animation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
        askBarWrapper.setVisibility(View.GONE);
      }
    });
    if (askBarWrapper.getVisibility() == View.VISIBLE && askBarIsShowing) {
      askBarIsShowing = false;
      askBarWrapper.startAnimation(animation);
    }
    isSubmit = false;
  }

  private void enableInputFilters() {
    if (!"".equals(prefixText)) {
      // The filter is installed only when a prefix exists.
      input.setFilters(inputFilters);
    }
  }

  private void disableInputFilters() {
    input.setFilters(emptyFilters);
  }

  boolean questionMarkAdded = false;
  /**
   * Detaches the watcher and filters, then strips the prefix and leading whitespace and
   * capitalises the first letter. It collapses runs of spaces, optionally trims, appends '?' once,
   * puts the prefix back and restores the cursor. For example, "  hi  there" becomes "Hi there?".
   */
  private void fixQuestionCapsAndPunctuation(boolean trimEnd) {
    input.removeTextChangedListener(inputTextWatcher);
    disableInputFilters();
    Editable s = input.getText();
    // The cursor position is taken in prefixed coordinates and only shifted for leading
    // whitespace. Re-adding the prefix brings it back into the same frame.
    int position = input.getSelectionEnd();
    s.replace(0, prefixText.length(), "");
    while (s.length() > 0 && Character.isWhitespace(s.charAt(0))) {
      s.delete(0, 1);
      position--;
    }
    if (s.length() > 0) {
      s.replace(0, 1, String.valueOf(Character.toUpperCase(s.charAt(0))));
      String inputString = s.toString().replaceAll("( )+", " ");
      if (trimEnd) {
        inputString = inputString.trim();
      }
      Editable s1 = new SpannableStringBuilder(inputString);
      // Once questionMarkAdded is set, no further '?' is appended until afterTextChanged sees the
      // text back at just the prefix.
      if (!questionMarkAdded && s1.charAt(s1.length() - 1) != '?') {
        s1.append('?');
      }
      questionMarkAdded = true;
      s1.insert(0, prefixText);
      input.setText(s1);
      // A cursor past the new end is placed before the trailing '?', so further typing stays
      // inside the question.
      if (position > s1.length()) {
        if ('?' == s1.charAt(s1.length() - 1)) {
          input.setSelection(s1.length() - 1);
        } else {
          input.setSelection(s1.length());
        }
      } else if (position > 0) {
        input.setSelection(position);
      }
    }
    enableInputFilters();
    input.addTextChangedListener(inputTextWatcher);
  }

  /**
   * Replaces the whole text with the page's version and shifts both selection ends by cursorDelta.
   * With a selection of 4..4, a delta of 2 and a new text of length 5, the cursor lands at 6,
   * which is out of range, so the selection is left unchanged.
   */
  public void updateLookupText(String text, int cursorDelta) {
    int selectionStart = input.getSelectionStart() + cursorDelta;
    int selectionEnd = input.getSelectionEnd() + cursorDelta;
    disableInputFilters();
    input.setText(text);
    enableInputFilters();
    if (selectionStart <= text.length() && selectionEnd <= text.length()) {
      input.setSelection(selectionStart, selectionEnd);
    }
  }

  private void displaySpeechRecognizer() {
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.
          LANGUAGE_MODEL_FREE_FORM);
      startActivityForResult(intent, SPEECH_REQUEST_CODE);
    } catch (ActivityNotFoundException e) {
      // No speech recognizer app is available.
      QLog.w(TAG, "No activity found to handle RECOGNIZE_SPEECH", e);
      int duration = Toast.LENGTH_LONG;
      CharSequence text = getResources().getString(R.string.no_speech_recognizer);
      Toast toast = Toast.makeText(this, text, duration);
      toast.show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The first recognition result replaces everything after the prefix, and the cursor goes to
    // the end.
    if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
      List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      String spokenText = results.get(0);
      disableInputFilters();
      input.setText(prefixText + spokenText);
      input.setSelection(prefixText.length() + spokenText.length());
      enableInputFilters();
    }
    // Runs for every result, not only speech results.
    overrideActivityOpenAnimation();
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Does nothing until the page has reported ready and the button is bound.
   */
  protected void enableSubmit() {
    if (askButton != null && pageReady) {
      askButton.setBackgroundResource(R.drawable.ask_button);
      submitEnabled = true;
      askButton.setEnabled(true);
    }
  }

  /**
   * Leaves the button clickable and submitEnabled untouched, and only shows the disabled
   * background. checkTextCounter uses this when the text is over the limit.
   */
  private void fakeDisableSubmit() {
    askButton.setEnabled(true);
    askButton.setBackgroundResource(R.drawable.ask_rectangle_disabled);
  }

  protected void disableSubmit() {
    if (askButton != null) {
      askButton.setBackgroundResource(R.drawable.ask_button);
      askButton.setEnabled(false);
    }
    // Cleared even when the button is not yet bound, so submit stays blocked.
    submitEnabled = false;
  }

  public boolean isAnonymous() {
    return anonButton.isChecked();
  }

  /**
   * Counts against the text after the prefix. With a limit of 150 and prefix "Topic: ", 150 typed
   * chars leave 7 (shown in gray), while 160 leave -3 (red, fake-disabled).
   */
  private void checkTextCounter() {
    if (!isSubmit) {
      counter.setVisibility(View.GONE);
      return;
    }
    Editable s = input.getText();
    int countRemaining = maxCharacterCount - s.length() + prefixText.length();
    if (countRemaining <= countWhenVisible) {
      setCounterVisibility(View.VISIBLE);
      counter.setText(String.valueOf(countRemaining));
      Resources r = getResources();
      if (countRemaining <= countWhenWarning) {
        counter.setTextColor(r.getColor(R.color.quora_red));
      } else {
        counter.setTextColor(r.getColor(R.color.toolbar_gray_text));
      }
      if (countRemaining < 0) {
        fakeDisableSubmit();
      } else {
        enableSubmit();
      }
    } else {
      setCounterVisibility(View.GONE);
      enableSubmit();
    }
  }

  /**
   * Fades only when the visibility actually changes, in or out depending on the current state.
   */
  private void setCounterVisibility(int visibility) {
    if (counter.getVisibility() != visibility) {
      AlphaAnimation fade = null;
      if (counter.getVisibility() != View.VISIBLE) {
        fade = new AlphaAnimation(0f, 1f);
      } else {
        fade = new AlphaAnimation(1f, 0f);
      }
      fade.setInterpolator(new DecelerateInterpolator());
      fade.setDuration(FADE_ANIMATION_DURATION);
      counter.startAnimation(fade);
      counter.setVisibility(visibility);
    }
  }

  public void onPageReady() {
    pageReady = true;
    if (input.getText().length() > 0) {
      enableSubmit();
    }
  }

  /**
   * Runs only while the button is enabled, submitEnabled is set and the text is non-empty.
   * disableSubmit then blocks a second send until a callback or a text edit enables it again.
   */
  private void submit(String text) {
    if (askButton.isEnabled() && submitEnabled && !text.isEmpty()) {
      disableSubmit();
      try {
        JSONObject data = new JSONObject();
        // Removes the first literal occurrence of the prefix. Quoting keeps characters such as '?'
        // in the prefix from acting as regex syntax.
        data.put("question_text", text.replaceFirst(Pattern.quote(prefixText), ""));
        data.put("is_anonymous", isAnonymous());
        String sourcePath = getIntent().getStringExtra("sourceUrl");
        data.put("source_path", sourcePath);
        // use_soft_rules is true only while a resistance tooltip is visible, meaning the user is
        // sending again after a warning.
        data.put("use_soft_rules", resistanceToolTipView != null &&
            resistanceToolTipView.getVisibility() == View.VISIBLE);
        QWebViewFragment f = getFragment();
        if (f != null) {
          f.sendMessageToJavaScript("addQuestionSubmit", data);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        enableSubmit();
      }
    }
  }

  public void onAddQuestionSubmitDone(JSONObject data) {
    // Without a url or html, the screen simply closes.
    if (!data.has("url") && !data.has("html")) {
      finish();
      return;
    }
    Intent intent = new Intent(this, ActionBarContentActivity.class);
    String url = data.optString("url");
    if (!url.isEmpty()) {
      intent.putExtra("url", url);
    }
    String html = data.optString("html");
    if (!html.isEmpty()) {
      // The html goes through QKeyValueStore rather than an intent extra; the extra only signals
      // that cached html exists.
      QKeyValueStore.setString("cachedHtml", html);
      intent.putExtra("hasCachedHtml", true);
    }
    // "modal" opens the result on top and keeps this screen; "current" replaces it; any other
    // target starts nothing.
    if (data.optString("target").equals("modal")) {
      intent.putExtra("showSearch", false);
      startActivity(intent);
    } else if (data.optString("target").equals("current")) {
      startActivity(intent);
      finish();
    }
  }

  public void onAddQuestionSubmitCancelled(JSONObject data) {
    // For a resistance response, the matched phrase is selected and a tooltip is built from a bold
    // title, then the examples, then gray continue text. Continue text allows sending again;
    // without it submit stays disabled until the next edit.
    if (data.has("question_resistance")) {
      String title = data.optString("qr_fix_title");
      Object example = data.opt("qr_example_improvements");
      String match = data.optString("qr_matched_phrase");
      String continueText = data.optString("qr_continue_text");

      if (!match.isEmpty()) {
        int matchStart = input.getText().toString().indexOf(match);
        if (matchStart >= 0) {
          input.setSelection(matchStart, matchStart + match.length());
        }
      }

      rtext = new SpannableStringBuilder();
      int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
      if (!title.isEmpty()) {
        rtext.append(title);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        rtext.setSpan(bold, 0, title.length(), flags);
      }
      if (example != null) {
        // The examples may be a single string or a JSON array; each array item goes on its own
        // bullet line.
        if (example instanceof String) {
          rtext.append("\n");
          rtext.append((String) example);
        } else if (example instanceof JSONArray) {
          JSONArray exampleArray = (JSONArray) example;
          for (int i = 0; i < exampleArray.length(); i++) {
            rtext.append("\n \u2022  ");
            rtext.append(exampleArray.optString(i));
          }
        }
      }

      if (!continueText.isEmpty()) {
        rtext.append("\n");
        rtext.append(continueText);
        ForegroundColorSpan gray = new ForegroundColorSpan(Color.GRAY);
        rtext.setSpan(gray, rtext.length() - continueText.length(), rtext.length(), flags);
        enableSubmit();
      } else {
        disableSubmit();
      }
      showToolTip(rtext);
    } else {
      enableSubmit();
    }
  }

  private void showToolTip(SpannableStringBuilder text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    View inputBox = findViewById(R.id.lookup_input_box);
    tv.setMaxWidth(inputBox.getWidth());
    tv.setTextColor(Color.WHITE);
    ToolTip toolTip = new ToolTip()
        .withContentView(tv)
        .withColor(getResources().getColor(R.color.tooltip_gray))
        .withShadow()
        .withAnimationType(ToolTip.AnimationType.FROM_TOP);
    // The tooltip is anchored to the custom action bar and is no wider than the input box. Tapping
    // it dismisses it.
    resistanceToolTipView = resistanceToolTip.showToolTipForView(toolTip, customActionBar);
    resistanceToolTipViewDisplayed = true;
    resistanceToolTipView.setOnToolTipViewClickedListener(
        new ToolTipView.OnToolTipViewClickedListener() {
      @Override public void onToolTipViewClicked(ToolTipView toolTipView) {
        resistanceToolTipViewDisplayed = false;
        toolTipView.remove();
      }
    });
  }

  /**
   * Shows an error toast and re-enables submit so the user can try again.
   */
  public void onAddQuestionSubmitError() {
    CharSequence text = getString(R.string.add_question_error);
    int duration = Toast.LENGTH_LONG;
    Toast toast = Toast.makeText(this, text, duration);
    toast.show();
    enableSubmit();
  }
}
