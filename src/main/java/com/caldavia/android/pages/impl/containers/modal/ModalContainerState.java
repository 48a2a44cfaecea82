/*
 * Turns a modal pagelet's JSON page action options into the footer's two right-hand buttons and
 * keeps the close button clear of them. applyOptions is the entry point: a rightTextButton object
 * takes priority over a rightIconButtons array, and options that are null, empty or contain
 * noRightButtons just hide both buttons. Button presses are sent to the page's JavaScript through
 * its web view controller. A global layout listener, added once per footer, moves the close button
 * after each layout pass.
 */
package com.caldavia.android.pages.impl.containers.modal;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.pages.impl.pagelets.ModalPagelet;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ModalContainerState {
  private static final String TAG = QUtil.makeTagName(ModalContainerState.class);

  static void applyOptions(final QBaseActivity qba, ModalPagelet curPagelet, final ViewGroup modalFooterContainer) {
    JSONObject pageOptions = curPagelet.getContainerUIState().getPageActionOptions();
    // The mere presence of a noRightButtons key is enough to hide the buttons; its value is never
    // read.
    if (pageOptions != null && pageOptions.length() != 0 && !pageOptions.has("noRightButtons")) {
      JSONObject rightTextButton = pageOptions.optJSONObject("rightTextButton");
      JSONArray rightIconButtons = pageOptions.optJSONArray("rightIconButtons");
      QWebViewController qwvc = curPagelet.getWebviewController();
      if (rightTextButton != null) {
        setRightTextButton(rightTextButton, qwvc, qba, modalFooterContainer);
      } else if (rightIconButtons != null) {
        setRightIconButtons(rightIconButtons, qwvc, qba, modalFooterContainer);
      }
      // Runs after either button path, and also when neither key is present, so the overlap check
      // is set up whenever options exist.
      moveCloseButtonIfNeeded(modalFooterContainer);
    } else if (modalFooterContainer != null) {
      resetRightButtons(modalFooterContainer);
    }
  }

  static void clearOptions(ModalContainer modalContainer) {
    // Buttons are looked up inside the whole container by id; they become visible with blank text
    // rather than being hidden.
    for (TextView button : getRightButtons(modalContainer)) {
      button.setVisibility(View.VISIBLE);
      button.setText("");
    }
  }
  
  /**
   * Returns the two right-hand footer buttons, or two nulls when there is no footer.
   */
  private static TextView[] getRightButtons(ViewGroup modalFooterContainer) {
    if (modalFooterContainer == null) {
      // Two nulls keep the array length at two, so callers can index 0 and 1 without a length
      // check but must check for null.
      return new TextView[] { null, null };
    }
    
    return new TextView[] { (TextView) modalFooterContainer.findViewById(R.id.modal_footer_right_button_0), (TextView) modalFooterContainer.findViewById(R.id.modal_footer_right_button_1) };
  }
  
  private static void resetRightButtons(ViewGroup modalFooterContainer) {
    for (TextView button : getRightButtons(modalFooterContainer)) {
      if (button != null) {
        button.setVisibility(View.GONE);
        // The default typeface undoes the icon font that an icon button may have set earlier.
        button.setTypeface(Typeface.DEFAULT);
      }
    }
  }
  
  private static void setRightIconButtons(final JSONArray buttons, final QWebViewController qwvc, final QBaseActivity qba, final ViewGroup modalFooterContainer) {
    // Both buttons are hidden first, so a button with no matching JSON entry stays hidden.
    resetRightButtons(modalFooterContainer);
    TextView[] rightIconButtons = getRightButtons(modalFooterContainer);
    // The loop stops at the smaller of the two lengths; with three JSON entries only the first two
    // are used and the third is ignored.
    for (int i = 0; i < buttons.length() && i < rightIconButtons.length; i++) {
      try {
        JSONObject jsonButton = buttons.getJSONObject(i);
        setRightIconButton(i, rightIconButtons[i], jsonButton, qwvc, qba);
      } catch (JSONException e) {
        QLog.cl(TAG, "Error with setRightIconButtons", e);
      }
    }
  }
  
  private static void setRightIconButton(final int index, TextView view, JSONObject json, final QWebViewController qwvc, final QBaseActivity qba) {
    if (view == null || qba == null || qwvc == null) {
      return;
    }
    // Missing keys fall back to an empty string and false, so a button without "disabled" stays
    // enabled.
    String iconChar = json.optString("iconChar");
    Boolean disabled = json.optBoolean("disabled");
    view.setVisibility(View.VISIBLE);
    view.setTypeface(qba.getQIconFont());
    view.setText(iconChar);
    view.setEnabled(!disabled);
    view.setTextColor(qba.getResources().getColorStateList(R.color.modal_footer_text));
    QUtil.setPauseClickListener(view, new QUtil.QOnClickListener() {
      @Override
      public void onClick(View v) {
        JSONObject messageJSON = new JSONObject();

        try {
          // The index sent matches the button's position in the JSON array, so the page can tell
          // which icon was pressed.
          messageJSON.put("buttonIndex", index);
          qwvc.sendMessageToJavaScript("rightIconButtonPressed", messageJSON);
        } catch (JSONException e) {
          QLog.cl(TAG, e.getMessage(), e);
        }
      }
    });
  }
  
  private static void setRightTextButton(JSONObject buttonJSON, final QWebViewController qwvc, final QBaseActivity qba, final ViewGroup modalFooterContainer) {
    // This returns before the reset, so in that case any buttons shown earlier stay as they are.
    if (qba == null || qwvc == null) {
      return;
    }
    // The array is fetched before the reset, and the reset hides both buttons, so only button 0 is
    // shown again below.
    TextView[] buttons = getRightButtons(modalFooterContainer);
    resetRightButtons(modalFooterContainer);    
    TextView view = buttons[0];
    if (view == null) {
      return;
    }
    String title = buttonJSON.optString("title");
    Boolean disabled = buttonJSON.optBoolean("disabled");
    // An empty or missing title keeps whatever text the view already had instead of blanking it.
    if (!"".equals(title)) {
      view.setText(title);
    }
    view.setVisibility(View.VISIBLE);
    view.setEnabled(!disabled);
    view.setTextColor(qba.getResources().getColorStateList(R.color.modal_footer_text));
    QUtil.setPauseClickListener(view, new QUtil.QOnClickListener() {
      @Override
      public void onClick(View v) {
        qwvc.sendMessageToJavaScript("rightTextButtonPressed");
      }
    });
  }
  
  // Places the close button before the right buttons when they would overlap the centered close button
  private static void moveCloseButtonIfNeeded(final ViewGroup modalFooterContainer) {
    View textChildren = modalFooterContainer.findViewById(R.id.modal_footer_right_buttons);
    // One listener per footer is enough, because it re-reads the views on every layout pass.
    if (textChildren.getTag(R.id.modal_footer_right_buttons) != null) {
      return;
    }
    textChildren.setTag(R.id.modal_footer_right_buttons, Boolean.TRUE);
    ViewTreeObserver viewTreeObserver = textChildren.getViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        View textChildren = modalFooterContainer.findViewById(R.id.modal_footer_right_buttons);
        View closeButton = modalFooterContainer.findViewById(R.id.modal_footer_close_button);
        // In left-to-right layouts the buttons' left edge is compared; in right-to-left layouts
        // their right edge is used.
        float rightTextButtonEdge = (QUtil.isRTL(textChildren.getResources()) ? textChildren.getRight() : textChildren.getLeft());
        float closeButtonRadius = closeButton.getWidth() / 2f;
        float screenCenter = QUtil.getScreenWidth() / 2f;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
        // The comparison is flipped for right-to-left. For example, in left-to-right with a 1080
        // px screen (center 540), a 96 px close button (radius 48) and buttons starting at 560,
        // 588 > 560, so the close button is anchored before the buttons.
        if ((screenCenter + closeButtonRadius) > rightTextButtonEdge != QUtil.isRTL(textChildren.getResources())) {
          // Layout params are only reset when the rule really changes, since setLayoutParams
          // requests a new layout that would fire this listener again.
          if (params.getRules()[RelativeLayout.START_OF] != textChildren.getId()) {
            params.addRule(RelativeLayout.START_OF, textChildren.getId());
            closeButton.setLayoutParams(params);
          }
        } else {
          if (params.getRules()[RelativeLayout.START_OF] == textChildren.getId()) {
            // A rule anchor of 0 removes the START_OF rule, so the close button goes back to its
            // position from the layout.
            params.addRule(RelativeLayout.START_OF, 0);
            closeButton.setLayoutParams(params);
          }            
        }
      }
    });
  }
}
