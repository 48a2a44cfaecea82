/*
 * Builds a dialog in one of two modes, an action sheet or an alert, from arguments stored by a
 * factory method, and reports the user's choice to a web view fragment as a JSON message. Each
 * factory stores the titles and the mode in the arguments bundle and keeps the delegate in a weak
 * reference. onCreateDialog reads them back and attaches listeners that each send a "buttonIndex"
 * payload named after the mode. Dismissal sends another payload with index -1, so a button click
 * is normally followed by that second message.
 */
package com.caldavia.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.util.QLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class QDialogFragment extends QBaseDialogFragment {
  protected static final String TAG = QDialogFragment.class.getName();
  
  public static final String FRAGMENT_ID = "fragmentId";
  public static final String DIALOG_TYPE = "dialog_type";
  /**
   * These two values are stored under DIALOG_TYPE to pick the mode, and they are also sent as the
   * message name to the delegate.
   */
  public static final String ACTION_SHEET = "actionSheetDismissed";
  public static final String ALERT = "alertButtonClicked";

  /**
   * Alert Dialog
   */
  public static final String TITLE_KEY = "title";
  public static final String LOCATION_KEY = "location";
  public static final String DURATION_KEY = "duration";
  public static final String MESSAGE_KEY = "message";
  /**
   * Label of the negative (cancel) button, which both factories set.
   */
  public static final String CANCEL_KEY = "cancelButtonTitle";
  public static final String OTHER_BUTTONS_KEY = "otherButtonTitles";
  
  /**
   * Action Sheet
   */
  public static final String BUTTON_TITLES_KEY = "buttonTitles";
  
  /**
   * Held weakly and only on this instance, not in the arguments, so it is null or empty after the
   * system recreates the fragment.
   */
  private WeakReference<QWebViewFragment> delegate;
  
  /**
   * Cached in onCreateDialog and read later by every click listener and by onDismiss.
   */
  private String dialogType;
  
  /**
   * Action sheet factory: the cancel label comes from an app string resource, and the titles
   * become list items indexed from 0.
   */
  public static QDialogFragment newInstance (QWebViewFragment delegate,
      CharSequence title, CharSequence[] buttonTitles) {
    QDialogFragment frag = new QDialogFragment();
    Bundle args = new Bundle();
    frag.delegate = new WeakReference<QWebViewFragment>(delegate);
    
    args.putCharSequence(TITLE_KEY, title);
    args.putCharSequence(CANCEL_KEY,
        Quora.context.getString(R.string.alert_dialog_cancel));
    args.putCharSequenceArray(BUTTON_TITLES_KEY, buttonTitles);
    args.putCharSequence(DIALOG_TYPE, ACTION_SHEET);

    frag.setArguments(args);
    return frag;
  }
  
  /**
   * Alert factory: cancel is index 0 and the other buttons count from 1.
   */
  public static QDialogFragment newInstance (QWebViewFragment delegate,
      CharSequence title,
      CharSequence message,
      CharSequence cancelButton,
      CharSequence[] otherButtonTitles) {
    
    QDialogFragment frag = new QDialogFragment();
    Bundle args = new Bundle();
    frag.delegate = new WeakReference<QWebViewFragment>(delegate);
    
    args.putCharSequence(TITLE_KEY, title);
    args.putCharSequence(MESSAGE_KEY, message);
    args.putCharSequence(CANCEL_KEY, cancelButton);
    args.putCharSequenceArray(OTHER_BUTTONS_KEY, otherButtonTitles);
    args.putCharSequence(DIALOG_TYPE, ALERT);

    frag.setArguments(args);
    return frag;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The inflated layout is attached only in alert mode, so in action sheet mode its list and
    // message view stay off screen.
    View view =
        getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_list, null);
    ListView lv = (ListView) view.findViewById(R.id.multi_select);
    final Bundle args = getArguments();
    
    // Both factories set DIALOG_TYPE, and an argument bundle without it would fail here.
    dialogType = args.getCharSequence(DIALOG_TYPE).toString();
    
    if (ALERT.equalsIgnoreCase(dialogType)) {
      builder.setView(view);
    }
    
    if (args.containsKey(TITLE_KEY)) {      
      builder.setTitle(args.getCharSequence(TITLE_KEY));
    }
    
    // An empty message leaves the message view in its layout-defined visibility.
    if (args.containsKey(MESSAGE_KEY) &&
        args.getCharSequence(MESSAGE_KEY).length() > 0) {
      TextView messageTextView = (TextView)view.findViewById(R.id.message);
      messageTextView.setVisibility(View.VISIBLE);
      messageTextView.setText(args.getCharSequence(MESSAGE_KEY)); 
    }
    
    if (args.containsKey(CANCEL_KEY)) {
      builder.setNegativeButton(args.getCharSequence(CANCEL_KEY),
          new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          JSONObject jsonObject = new JSONObject();
          try {
            if (ALERT.equalsIgnoreCase(dialogType)) {
              jsonObject.put("buttonIndex", 0);
            } else if (ACTION_SHEET.equalsIgnoreCase(dialogType)) {
              // In an action sheet, cancel takes the index just past the items, e.g. with three
              // items (0 to 2) cancel reports 3.
              int cancelButtonIndex =
                  args.getCharSequenceArray(BUTTON_TITLES_KEY).length;
              jsonObject.put("buttonIndex", cancelButtonIndex);
            }
            sendMessageToDelegateJavaScript(dialogType, jsonObject);
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
    
    // Other buttons are numbered from 1 because index 0 belongs to cancel.
    if (args.containsKey(OTHER_BUTTONS_KEY) &&
        args.getCharSequenceArray(OTHER_BUTTONS_KEY).length > 0) {
      
      final CharSequence[] buttonTitles =
          args.getCharSequenceArray(OTHER_BUTTONS_KEY);
      int length = buttonTitles.length;
      
      // If Multiple Buttons, use a list dialog
      if (length > 1) {
        ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_list_item_1, buttonTitles) {
          public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setTextColor(Color.BLACK);
            return view;
          }
        };
        
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
              View view, int position, long id) {
            JSONObject jsonObject = new JSONObject();
            try {
              // This index is put as a string, e.g. the first row (position 0) sends "1".
              jsonObject.put("buttonIndex", "" + (position+1));
              sendMessageToDelegateJavaScript(dialogType, jsonObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // Rows of a custom ListView do not close the dialog by themselves, so it is dismissed
            // here, which also triggers onDismiss.
            QDialogFragment.this.getDialog().dismiss();
          }
        });
        
      // Else use a positive button
      } else {
        // With exactly one title, it becomes the positive button and reports the number 1.
        builder.setPositiveButton(buttonTitles[0],
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("buttonIndex", 1);
              sendMessageToDelegateJavaScript(dialogType, jsonObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
    
    // Only the action sheet factory sets this key, and each item reports its zero-based position.
    if (args.containsKey(BUTTON_TITLES_KEY)) {
      CharSequence[] buttonTitles =
          args.getCharSequenceArray(BUTTON_TITLES_KEY);
      
      builder.setItems(buttonTitles, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("buttonIndex", item);
            sendMessageToDelegateJavaScript(dialogType, jsonObject);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          QDialogFragment.this.getDialog().dismiss();
        }
      });
    }
    
    AlertDialog alertDialog = builder.create();
    // A touch outside the dialog cancels it, which leads to onDismiss and a -1 index.
    alertDialog.setCanceledOnTouchOutside(true);
    return alertDialog;
  }
  
  /**
   * Forwards the message to the delegate if it still exists; otherwise the message is dropped and
   * only logged.
   */
  private void sendMessageToDelegateJavaScript(String messageName,
      JSONObject jsonObject) {
    // The reference is unset when the fragment was recreated by the system
    QWebViewFragment delegateFragment = delegate != null ? delegate.get() : null;
    if (delegateFragment != null) {
      delegateFragment.sendMessageToJavaScript(messageName, jsonObject);
    } else {
      QLog.e(TAG, "trying to send message to null delegate");
    }
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("buttonIndex", -1);
      sendMessageToDelegateJavaScript(dialogType, jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    super.onDismiss(dialog);
  }
}
