/*
 * Runs a custom action bar above the web content screen and sets it up from JSON option objects
 * that the page sends. onCreate finds the bar's views and wires the home and search clicks.
 * setPageAction and setNavigationButtons then change the title, a tappable filter with a badge,
 * the home button and two right-hand buttons, whose clicks send messages back to JavaScript
 * through the fragment. The last page-action object is kept so onConfigurationChanged can reset
 * the bar's sizes and apply it again. Both right-button methods write to the same js_button_0
 * view, so whichever runs last decides its text and listener.
 */
package com.caldavia.android;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.BadgeView;
import com.caldavia.android.fragments.QDialogWebViewFragment;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.controls.login.LoginManager;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.PauseClickListenerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionBarContentActivity extends ContentActivity {

  /**
   * Stays null when the layout has no custom_actionbar_wrapper; onCreate then skips all bar setup
   * and onConfigurationChanged does nothing.
   */
  private View customActionBar;
  private TextView titleText;
  private View homeButton;
  private View searchButton;
  /**
   * Last object passed to setPageAction, applied again after a configuration change.
   */
  private JSONObject pageActionOptions;
  /**
   * Created on the first filter only, so later calls update the same badge instead of attaching
   * another one to badge_wrapper.
   */
  private BadgeView badge = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    customActionBar = findViewById(R.id.custom_actionbar_wrapper);
    if (customActionBar != null) {
      customActionBar.setVisibility(View.VISIBLE);
      titleText = (TextView) findViewById(R.id.title);
      homeButton = findViewById(R.id.home_button);
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          homeMenuItemClicked();
        }
      });

      // The search button is optional in the layout, so its listener is only set when the view
      // exists.
      searchButton = findViewById(R.id.search_button);
      if (searchButton != null) {
        searchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            launchSearch();
          }
        });
      }
      QUtil.INSTANCE.setVisibility(searchButton, View.VISIBLE);

      // hideTitle reads the "hideTitle" intent extra and hides the whole bar, not just the title;
      // the views are still wired, so a later page action with "visible" true can show it again.
      if (hideTitle()) {
        customActionBar.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void setTitle(CharSequence title) {
    // Falls back to the platform title when the layout has no custom title view.
    if (titleText != null) {
      titleText.setText(title);
    } else {
      super.setTitle(title);
    }
  }

  /**
   * Applies one page-action object using the keys visible, title, filter, leftCloseButton,
   * noRightButtons, rightTextButton and rightIconButtons; the tag and fragment parameters are not
   * read. Apart from the search button, which is always hidden first, a missing key leaves that
   * part of the bar as it was.
   */
  @Override
  public void setPageAction(JSONObject pageActionOptions, String tag, QWebViewFragment fragment) {
    this.pageActionOptions = pageActionOptions;
    TextView jsButton0 = (TextView) findViewById(R.id.js_button_0);
    TextView jsButton1 = (TextView) findViewById(R.id.js_button_1);
    TextView titleIcon = (TextView) findViewById(R.id.title_icon);
    View homeButton = findViewById(R.id.home_button);
    LinearLayout titleWrapper = (LinearLayout) findViewById(R.id.title_wrapper);

    Resources r = getResources();
    int heightWidth = (int) r.getDimension(R.dimen.actionbar_height);

    // clear the menu
    searchButton.setVisibility(View.GONE);

    // Display or hide the action bar based on action options object
    if (pageActionOptions.has("visible")) {
      // Only runs when the key is present, so an object without "visible" keeps the bar's current
      // visibility.
      Boolean visible = pageActionOptions.optBoolean("visible");
      customActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // optString gives "" for a missing key, so a missing or empty title leaves the current title
    // unchanged.
    String pageTitle = pageActionOptions.optString("title");
    if (!"".equals(pageTitle)) {
      setTitle(pageTitle);
    }

    // A filter makes the title area tappable; the tap opens a dialog web view for the filter URL
    // and preloads the filter HTML.
    JSONObject filter = pageActionOptions.optJSONObject("filter");
    if (filter != null) {
      final String filterURL = filter.optString("url");
      final String filterHTML = filter.optString("html");
      titleWrapper.setBackgroundResource(R.drawable.tap_highlight_less_opac);
      titleWrapper.setClickable(true);
      titleWrapper.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QDialogWebViewFragment newFragment = new QDialogWebViewFragment();
          Bundle args = new Bundle();
          args.putString("url", filterURL);
          // The HTML goes through the key-value store under "cachedHtml" rather than the Bundle,
          // and "hasCachedHtml" tells the dialog to look for it. It is written at tap time from
          // the captured value of this call.
          QKeyValueStore.setString("cachedHtml", filterHTML);
          args.putBoolean("hasCachedHtml", true);
          args.putBoolean("isDialog", true);
          args.putBoolean("hideLoadingIndicator", true);
          newFragment.setArguments(args);
          FragmentManager fm = getSupportFragmentManager();
          if (fm != null) {
            newFragment.show(fm, "qDialogWebViewFragment");
          }
        }
      });

      // The glyph is shown with the icon font, so iconChar is a character of that font rather than
      // readable text.
      String iconChar = filter.optString("iconChar");
      titleIcon.setVisibility(View.VISIBLE);
      titleIcon.setTypeface(getQIconFont());
      titleIcon.setText(iconChar);

      String badgeValue = filter.optString("badgeValue");
      View wrapper = findViewById(R.id.badge_wrapper);

      if (badge == null) {
        badge = new BadgeView(wrapper.getContext(), wrapper);
        badge.setBackgroundResource(R.drawable.badge);
        badge.setTextSize(11);
        badge.setGravity(Gravity.CENTER);

      }
      badge.setText(badgeValue);
      // An empty or "0" badge value hides the badge, while for example "3" shows it. The
      // visibility checks make hide and show run only when the state changes.
      if ("".equals(badgeValue) || "0".equals(badgeValue)) {
        if (badge.getVisibility() == View.VISIBLE) {
          badge.hide(true);
        }
      } else if (badge.getVisibility() != View.VISIBLE){
        badge.show(true);
      }
    }

    // For a modal that must not be dismissed, the home button is hidden so it cannot close the
    // screen; any other leftCloseButton object shows it again.
    JSONObject leftCloseButton = pageActionOptions.optJSONObject("leftCloseButton");
    if (leftCloseButton != null) {
      // custom home button functionality for modals which can't be dismissed
      if (leftCloseButton.optBoolean("nonDismissibleModal")) {
        homeButton.setVisibility(View.GONE);
      } else {
        homeButton.setVisibility(View.VISIBLE);
      }
    }
    // Nothing left to do, must remove buttons.
    if (pageActionOptions.has("noRightButtons")) {
      // Only the presence of "noRightButtons" matters, not its value; both right buttons are
      // hidden and nothing else on the right is set.
      jsButton0.setVisibility(View.GONE);
      jsButton1.setVisibility(View.GONE);
    } else {
      // A text button uses js_button_0 and hides js_button_1; an empty title changes nothing here.
      JSONObject rightTextButton = pageActionOptions.optJSONObject("rightTextButton");
      if (rightTextButton != null) {
        rightButtonText = rightTextButton.optString("title");
        Boolean disabled = rightTextButton.optBoolean("disabled");

        if (!"".equals(rightButtonText)) {
          jsButton0.setTypeface(Typeface.DEFAULT);
          jsButton0.setTextSize(16);
          jsButton0.setAlpha(disabled ? 0.5f : 1);
          jsButton0.setEnabled(!disabled);
          jsButton0.setText(rightButtonText);
          jsButton0.setVisibility(View.VISIBLE);
          // Caps the button at half the screen width, for example 540 px on a 1080 px wide screen.
          jsButton0.setMaxWidth(ScreenUtil.INSTANCE.getScreenWidth() / 2);
          jsButton1.setVisibility(View.GONE);
          // The listener is also stored in the inherited field, as well as being set on the view.
          rightButtonListener = new QOnClickListener() {
            @Override
            public void onClick(View v) {
              getFragment().sendMessageToJavaScript(RIGHT_BUTTON_JS_MESSAGE);
            }
          };
          PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton0, rightButtonListener);
        }
      }
      // Icon entries are handled after the text button, so an entry at index 0 replaces the text
      // button on js_button_0. Entries past index 1 are read but match no case.
      JSONArray rightIconButtons = pageActionOptions.optJSONArray("rightIconButtons");
      if (rightIconButtons != null) {
        for (int i = 0; i < rightIconButtons.length(); i++) {
          // An entry that is not a JSON object is logged, and the loop moves on to the next index.
          try {
            final JSONObject rightIconButton = rightIconButtons.getJSONObject(i);
            String iconChar = rightIconButton.optString("iconChar");
            Boolean disabled = rightIconButton.optBoolean("disabled");
            int iconSize = r.getInteger(R.integer.icon_size);
            switch (i) {
              case 0:
                // With an empty iconChar the button is still shown and rebound, but keeps its
                // earlier text, font and enabled state.
                if (!"".equals(iconChar)) {
                  jsButton0.setTypeface(getQIconFont());
                  jsButton0.setText(iconChar);
                  jsButton0.setTextSize(iconSize);
                  jsButton0.setAlpha(disabled ? 0.5f : 1);
                  jsButton0.setMinimumWidth(heightWidth);
                  jsButton0.setEnabled(!disabled);
                }
                jsButton0.setVisibility(View.VISIBLE);
                PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton0, new QOnClickListener() {
                  @Override
                  public void onClick(View v) {
                    try {
                      QWebViewFragment f = getFragment();
                      JSONObject jsonObject = new JSONObject();
                      // buttonIndex tells the page which of the two icons was tapped.
                      jsonObject.put("buttonIndex", 0);
                      f.sendMessageToJavaScript(RIGHT_BUTTON_ICON_JS_MESSAGE, jsonObject);
                    } catch (JSONException e) {
                      QLog.e(TAG, e.getMessage(), e);
                    }
                  }
                });
                break;
              case 1:
                if (!"".equals(iconChar)) {
                  jsButton1.setTypeface(getQIconFont());
                  jsButton1.setText(iconChar);
                  jsButton1.setTextSize(iconSize);
                  jsButton1.setAlpha(disabled ? 0.5f : 1);
                  jsButton1.setMinimumWidth(heightWidth);
                  jsButton1.setEnabled(!disabled);
                }
                jsButton1.setVisibility(View.VISIBLE);
                PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton1, new QOnClickListener() {
                  @Override
                  public void onClick(View v) {
                    try {
                      QWebViewFragment f = getFragment();
                      JSONObject jsonObject = new JSONObject();
                      jsonObject.put("buttonIndex", 1);
                      f.sendMessageToJavaScript(RIGHT_BUTTON_ICON_JS_MESSAGE, jsonObject);
                    } catch (JSONException e) {
                      QLog.e(TAG, e.getMessage(), e);
                    }
                  }
                });
                break;
            }
          } catch (JSONException e) {
            QLog.e(TAG, "Error with setPageAction", e);
          }
        }
      }
    }
  }

  /**
   * Sets up js_button_0 as a navigation or close button and decides whether the search button
   * shows.
   */
  @Override
  public void setNavigationButtons(JSONObject navigationButtonOptions, QOnClickListener closeListener) {
    final boolean loggedIn = LoginManager.INSTANCE.isProbablyLoggedIn();
    // Search defaults to shown only for an empty options object on a non-modal screen. For
    // example, {} shows it when logged in, while any key present hides it unless "hasSearchButton"
    // is true.
    final boolean searchDefault = (navigationButtonOptions.length() > 0 || isModal) ? false : true;

    String buttonTitle = navigationButtonOptions.optString("text");
    Boolean showSearch = navigationButtonOptions.optBoolean("hasSearchButton", searchDefault);
    Boolean truncate = navigationButtonOptions.optBoolean("truncate", false);
    Boolean useAsClose = navigationButtonOptions.optBoolean("useAsCloseButton", false);
    String style = navigationButtonOptions.optString("style");

    TextView jsButton = (TextView) findViewById(R.id.js_button_0);

    // With "useAsCloseButton" the button is hidden; the code below still sets its text and
    // listener but does not make it visible again.
    if (useAsClose && jsButton != null) {
      jsButton.setVisibility(View.GONE);
    }
    
    if (jsButton != null) {
      String closeSignature = "\u25be";  // Black down-pointing small triangle
      // A title such as "Sort ▾" becomes "Sort", with a caret drawable placed on the right of the
      // text instead.
      if(buttonTitle.contains(closeSignature)) {
        buttonTitle = buttonTitle.replace(closeSignature, "").trim();
        jsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_caret), null);
      }  
      rightButtonText = buttonTitle;
      rightButtonListener = closeListener;
      if (truncate) {
        // Long titles are shortened in the middle and limited to half the screen width.
        jsButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        jsButton.setMaxWidth(ScreenUtil.INSTANCE.getScreenWidth() / 2);
      }

      // The "done" style bolds the whole title through a span over its full length.
      if ("done".equals(style)) {
        SpannableString spanString = new SpannableString(buttonTitle);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        jsButton.setText(spanString);
      } else {
        jsButton.setText(buttonTitle);
      }
      PauseClickListenerUtil.INSTANCE.setPauseClickListener(jsButton, closeListener);
      boolean buttonDisabled = navigationButtonOptions.optBoolean("disabled");
      jsButton.setEnabled(!buttonDisabled);
      jsButton.setTextColor(getResources().getColorStateList(R.color.menu_item));
      // Search shows only when it is both requested (or on by default) and the user appears to be
      // logged in.
      searchButton.setVisibility(showSearch && loggedIn ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Resets the bar and its buttons to the actionbar_height dimension, which resources can vary by
   * configuration. The page action is then applied again so button text and visibility come back.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (customActionBar != null) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          int defaultHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
          RelativeLayout.LayoutParams actionBarLP =
              new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight);
          customActionBar.setLayoutParams(actionBarLP);
          LinearLayout homeButtonArea =
              (LinearLayout) findViewById(R.id.home_button_area);
          if (homeButtonArea != null) {
            FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, defaultHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            homeButtonArea.setLayoutParams(lp);
          }
          TextView jsButton0 = (TextView) findViewById(R.id.js_button_0);
          if (jsButton0 != null) {
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, defaultHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            jsButton0.setLayoutParams(lp);
          }
          TextView jsButton1 = (TextView) findViewById(R.id.js_button_1);
          if (jsButton1 != null) {
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, defaultHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            jsButton1.setLayoutParams(lp);
          }
          if (homeButtonArea != null) {
            homeButtonArea.setMinimumWidth(defaultHeight);
          }
          // Passes a null tag; setPageAction does not read it.
          if (pageActionOptions != null) {
            setPageAction(pageActionOptions, null, getFragment());
          }
          View picker = findViewById(R.id.home_button);
          if (picker != null) {
            picker.setMinimumWidth(defaultHeight);
          }
          // Makes the search button a square with both sides equal to the bar height.
          LinearLayout.LayoutParams linearLP =
              new LinearLayout.LayoutParams(defaultHeight, defaultHeight);
          if (searchButton != null) {
            searchButton.setLayoutParams(linearLP);
          }
        }
      });
    }
  }

  /**
   * Null when the layout has no custom action bar wrapper.
   */
  @Override
  public View getNonWebviewView() {
    return customActionBar;
  }

  /**
   * Returns "ActionBarContentActivity", the class's simple name.
   */
  @Override
  public String getPopUpModalRootClassName() {
    return ActionBarContentActivity.class.getSimpleName();
  }

}
