/*
 * Collects a question from one text field, adds a trailing question mark automatically, and posts
 * it to the server with an anonymity flag set from the menu or an inline button. The server reply
 * either carries "question_resistance" data, which is shown as styled guidance under the field, or
 * describes a page that opens in a ContentActivity. submitEnabled gates every submit path and is
 * mirrored into the menu whenever it changes. It is cleared while a request is in flight and while
 * the field is empty. In landscape the action bar hides while the keyboard is up, and the inline
 * anonymity button stands in for the menu toggle.
 */
package com.caldavia.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.view.MenuItemCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.caldavia.android.model.QHost;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.view.QEditText;
import com.caldavia.android.view.QEditText.KeyboardListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionActivity extends ContentActivity {

  protected static final String TAG = AddQuestionActivity.class.getName();

  /**
   * Milliseconds to wait before hiding or showing the action bar after the text gains its first
   * character or empties; the text is checked again when the delay ends.
   */
  protected static final int ACTION_BAR_SHOWHIDE_DELAY = 200;

  @Override
  protected int getViewResource() {
    return R.layout.activity_add_question;
  }

  private QEditText input;
  private TextView resistance;
  private Button anonButton;
  private boolean isAnonymous;
  /**
   * Action bar state wanted in landscape. It is also recorded in portrait, so
   * onConfigurationChanged can restore it when the device turns back.
   */
  private boolean actionBarVisibleLandscape = true;
  /**
   * Read by onPrepareOptionsMenu to enable the submit item. Change it only through enableSubmit or
   * disableSubmit so the menu is rebuilt.
   */
  private boolean submitEnabled = false;

  /*
   * Title changes are intentionally ignored.
   */
  @Override
  public void setTitle(CharSequence title) {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    input = (QEditText) findViewById(R.id.add_question_bar);
    resistance = (TextView) findViewById(R.id.add_question_resistance);
    anonButton = (Button) findViewById(R.id.inline_anon_button);

    input.addTextChangedListener(new inputTextWatcher());
    input.setOnFocusChangeListener(new inputFocusListener());
    input.setOnEditorActionListener(new inputActionListener());
    // The keyboard callbacks record the landscape action bar state, but apply it only in
    // landscape; portrait keeps the bar shown.
    input.setKeyboardListener(new KeyboardListener() {
      @Override
      public void onKeyboardShownMaybe() {
        setActionBarLandscapeVisibility(false);
      }

      @Override
      public void onKeyboardDismissed() {
        setActionBarLandscapeVisibility(true);
      }
    });
    // Tapping the guidance panel dismisses it, so the next submit sends use_soft_rules as false.
    resistance.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected String getUrl() {
    return QHost.baseURLWithPath("/api/mobile_app_add_question_existing_questions");
  }

  private void enableSubmit() {
    submitEnabled = true;
    supportInvalidateOptionsMenu();
  }

  private void disableSubmit() {
    submitEnabled = false;
    supportInvalidateOptionsMenu();
  }

  /**
   * Does nothing for empty text, while a request is in flight, or after a guidance reply without
   * continue text. Otherwise submit stays off until the server answers or building the JSON fails.
   */
  private void submit(String text) {
    if (!submitEnabled || text.isEmpty()) {
      return;
    }

    disableSubmit();
    try {
      JSONObject data = new QJSONObject();
      data.put("action", "add_question_with_bar");
      data.put("question_text", text);
      data.put("is_anonymous", isAnonymous);
      data.put("was_autofocused", false);

      String sourcePath = getIntent().getStringExtra("sourceUrl");
      data.put("source_path", sourcePath);

      // True only while the guidance panel is still showing, meaning the user resubmits unchanged
      // text after seeing guidance, because any edit hides the panel in afterTextChanged.
      data.put("use_soft_rules", resistance.getVisibility() == View.VISIBLE ? true : false);

      QNetworkCalls.callApi(data, new QNetworkCalls.QApiCallback() {
        @Override
        public void onFinish(final JSONObject data) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              enableSubmit();
              onSubmitSuccess(data);
            }
          });
        }

        @Override
        public void onFailure() {
          CharSequence text = getString(R.string.add_question_error);
          int duration = Toast.LENGTH_LONG;

          Toast toast = Toast.makeText(AddQuestionActivity.this, text, duration);
          toast.show();
          enableSubmit();
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      enableSubmit();
    }
  }

  private void setActionBarLandscapeVisibility(boolean isVisible) {
    actionBarVisibleLandscape = isVisible;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setActionBarVisibility(isVisible);
    }
  }

  /**
   * The inline anonymity button is shown exactly while the action bar, and with it the menu
   * toggle, is hidden, and it is refreshed to match isAnonymous when it appears.
   */
  private void setActionBarVisibility(boolean isVisible) {
    if (isVisible) {
      getSupportActionBar().show();
      anonButton.setVisibility(View.GONE);
    } else {
      getSupportActionBar().hide();
      anonButton.setVisibility(View.VISIBLE);
      updateAnonButtonState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Portrait always shows the action bar; any other orientation restores the last state asked
    // for by the keyboard or text callbacks.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      setActionBarVisibility(true);
    } else {
      setActionBarVisibility(actionBarVisibleLandscape);
    }

    super.onConfigurationChanged(newConfig);
  }

  /**
   * Example: a reply with qr_fix_title, a two-item qr_example_improvements array and
   * qr_continue_text gives a bold first line, two bullet lines and a gray last line. A reply
   * without "question_resistance" is treated as a page to open.
   */
  private void onSubmitSuccess(JSONObject data) {
    QLog.e(TAG, data.toString());
    if (data.has("question_resistance")) {
      // Show question resistance UI.
      String title = data.optString("qr_fix_title");
      Object example = data.opt("qr_example_improvements");
      String match = data.optString("qr_matched_phrase");
      String continueText = data.optString("qr_continue_text");

      if (!match.isEmpty()) {
        // Selects the first occurrence of the matched phrase in the field. A phrase that is not
        // found leaves the selection as it is.
        int matchStart = input.getText().toString().indexOf(match);
        if (matchStart >= 0) {
          input.setSelection(matchStart, matchStart + match.length());
        }
      }

      SpannableStringBuilder r_text = new SpannableStringBuilder();

      if (!title.isEmpty()) {
        r_text.append(title);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
        r_text.setSpan(b, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      if (example != null) {
        if (example instanceof String) {
          r_text.append("\n");
          r_text.append((String) example);
        } else if (example instanceof JSONArray) {
          JSONArray example_array = (JSONArray) example;
          for (int i = 0; i < example_array.length(); i++) {
            r_text.append("\n");
            r_text.append(" \u2022  ");
            r_text.append(example_array.optString(i));
          }
        }
      }

      if (!continueText.isEmpty()) {
        r_text.append("\n");
        r_text.append(continueText);

        ForegroundColorSpan grayFont = new ForegroundColorSpan(Color.GRAY);
        // The gray span is counted back from the end, so continue text of 8 characters in a
        // 50-character result covers indexes 42 to 50.
        r_text.setSpan(grayFont, r_text.length() - continueText.length(), r_text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        // The next edit turns it back on through afterTextChanged.
        disableSubmit(); // Don't allow more submits if there is no continue text
      }
      resistance.setText(r_text);
      resistance.setVisibility(View.VISIBLE);

    } else {
      // Show add question confirmation view.
      Intent intent = new Intent(this, ContentActivity.class);

      // url and html are each passed only when non-empty, since optString gives an empty string
      // for a missing key.
      String url = data.optString("url");
      if (!url.isEmpty()) {
        intent.putExtra("url", url);
      }

      String html = data.optString("html");
      if (!html.isEmpty()) {
        intent.putExtra("html", html);
      }

      // "modal" opens the page on top of this screen without search, "current" replaces this
      // screen, and any other target opens nothing.
      if (data.optString("target").equals("modal")) {
        intent.putExtra("showSearch", false);
        startActivity(intent);
      } else if (data.optString("target").equals("current")) {
        startActivity(intent);
        finish();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.add_question, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs again after every supportInvalidateOptionsMenu, so the submit item and the toggle
    // follow the current fields.
    MenuItem submitMenuItem = menu.findItem(R.id.action_add_question);
    if (submitMenuItem != null) {
      submitMenuItem.setEnabled(submitEnabled);
    }

    MenuItem anonToggle = menu.findItem(R.id.action_toggle_anonymity);

    if (anonToggle != null) {
      if (isAnonymous) {
        // The toggle's look comes from swapping between two layouts, so the new view needs its
        // click listener attached again on every prepare.
        anonToggle = MenuItemCompat.setActionView(anonToggle, R.layout.anonymous_checkbox_checked);
      } else {
        anonToggle = MenuItemCompat.setActionView(anonToggle, R.layout.anonymous_checkbox_unchecked);
      }

      View v = MenuItemCompat.getActionView(anonToggle);
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isAnonymous = !isAnonymous;
          supportInvalidateOptionsMenu();
        }
      });
    }

    return true;
  }

  /**
   * Flips anonymity and refreshes both the menu toggle and the inline button, keeping the two
   * controls in step.
   */
  public void onAnonUpdate(View view) {
    isAnonymous = !isAnonymous;

    supportInvalidateOptionsMenu();
    updateAnonButtonState();
  }

  private void updateAnonButtonState() {
    if (isAnonymous) {
      anonButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_checked, 0, 0, 0);
      anonButton.setTextColor(Color.WHITE);
    } else {
      anonButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_unchecked, 0, 0, 0);
      anonButton.setTextColor(getResources().getColor(R.color.white_half_opac));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.action_toggle_anonymity:
        // The toggle's action view listener handles its clicks, so this case only reports the
        // event as not consumed.
        break;

      case R.id.action_add_question:
        submit(input.getText().toString());
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  /**
   * Returns true for every editor action, so the action is consumed even when the text is empty
   * and nothing is sent.
   */
  private class inputActionListener implements OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      String s = v.getText().toString();
      if (!s.isEmpty()) {
        submit(s);
      }

      return true;
    }
  }

  private class inputFocusListener implements OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Leaving the field while it is empty closes the screen; a field with text keeps it open.
      if (!hasFocus && input.getText().length() == 0) {
        finish();
      }
    }
  }

  private class inputTextWatcher implements TextWatcher {
    /**
     * Set once the watcher has added the trailing "?" and cleared when the field empties, so each
     * question gets the mark only once.
     */
    boolean questionMarkAdded = false;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Every change, including the watcher's own edits, sends the full current text to the page's
      // script.
      JSONObject data = new JSONObject();
      try {
        data.put("text", s);
        getFragment().sendMessageToJavaScript("addQuestionBarTextDidChange", data);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(final Editable s) {
      // Any edit turns submit back on and hides the guidance; the empty case below turns submit
      // off again.
      enableSubmit();
      resistance.setVisibility(View.GONE);

      // Example: typing "W" becomes "W?" with the cursor placed before the "?". The nested call
      // that the append triggers sees the trailing "?" and changes nothing.
      if (s.length() >= 1 && s.charAt(s.length() - 1) != '?' && !questionMarkAdded) {
        s.append('?');
        input.setSelection(s.length() - 1);
        questionMarkAdded = true;
        // After the delay, hides the landscape action bar only if the field still has text.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (s.length() != 0) {
              setActionBarLandscapeVisibility(false);
            }
          }
        }, ACTION_BAR_SHOWHIDE_DELAY);
      } else if (questionMarkAdded && s.length() == 1 && s.charAt(0) == '?') {
        // A lone "?" left after the user deletes the question is cleared, and the field then
        // counts as empty below.
        s.clear();
      } else if (questionMarkAdded && s.length() >= 2 && s.charAt(s.length() - 1) == '?'
          && s.charAt(s.length() - 2) == '?') {
        // Typing "?" just before the added one gives "W??", and the extra final mark is removed so
        // only one remains.
        s.replace(s.length() - 1, s.length(), "");
      }

      // Resets the flag so the next question gets its mark, and shows the landscape action bar
      // after the delay if the field is still empty.
      if (s.length() == 0) {
        questionMarkAdded = false;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (s.length() == 0) {
              setActionBarLandscapeVisibility(true);
            }
          }
        }, ACTION_BAR_SHOWHIDE_DELAY);
        disableSubmit();
      }
    }
  }
}
