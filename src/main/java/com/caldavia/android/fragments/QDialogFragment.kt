/*
 * Builds an alert dialog from a Bundle of title, message, cancel and other button titles, and
 * reports the chosen button to a web page controller as a JSON object with a "buttonIndex" field,
 * sent under the dialog type as message name. newInstance stores a weak reference to the
 * controller and fills the arguments. onCreateDialog reads those arguments and wires listeners
 * that all pass through sendMessageToDelegateJavaScript. onDismiss also sends buttonIndex -1, so a
 * button press that closes the dialog yields two messages. The delegate is a plain field and is
 * not kept in the Bundle, so a fragment recreated by the system has no delegate and its messages
 * are only logged.
 */
package com.caldavia.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class QDialogFragment : QBaseDialogFragment() {

    /**
     * Weak, so the dialog does not keep the controller alive; once it is cleared, results are
     * logged instead of delivered.
     */
    private var delegate: WeakReference<QWebViewController>? = null // the page that called the show dialog command

    /**
     * Null until onCreateDialog reads it from the arguments; it is used both to pick index rules
     * and as the JavaScript message name.
     */
    private var dialogType: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog frame follows dark mode, while the inflater below uses the app theme for the
        // custom list and message view.
        val themeId = if (QThemeUtil.isDarkModeEnabled()) {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        }
        val alertDialogBuilder = AlertDialog.Builder(activity, themeId)
        val inflater = activity?.layoutInflater?.cloneInContext(ContextThemeWrapper(activity, QThemeUtil.getThemeId()))
        val alertView = inflater?.inflate(R.layout.dialog_custom_list, null)
        val listView = alertView?.findViewById<ListView>(R.id.multi_select)
        val arguments = arguments
        dialogType = arguments?.getCharSequence(DIALOG_TYPE)?.toString()
        // The custom view is attached only for the alert type (case-insensitive); for other types
        // the message and list filled in below are not part of the dialog.
        if (ALERT.equals(dialogType, ignoreCase = true)) {
            alertDialogBuilder.setView(alertView)
        }
        if (arguments != null) {
            if (arguments.containsKey(TITLE_KEY)) {
                alertDialogBuilder.setTitle(arguments.getCharSequence(TITLE_KEY))
            }
            // A null or empty message leaves the text view as inflated; only non-empty text makes
            // it visible.
            if (arguments.containsKey(MESSAGE_KEY)) {
                val message = arguments.getCharSequence(MESSAGE_KEY)
                if (message != null && message.isNotEmpty()) {
                    val textView = alertView?.findViewById<TextView>(R.id.message)
                    textView?.visibility = View.VISIBLE
                    textView?.text = message
                }
            }
            if (arguments.containsKey(CANCEL_KEY)) {
                alertDialogBuilder.setNegativeButton(arguments.getCharSequence(CANCEL_KEY),
                        DialogInterface.OnClickListener { dialog, which ->
                            val result = JSONObject()
                            try {
                                // Alert cancel reports 0, while action sheet cancel reports the
                                // item count, which is one past the last item (3 titles give 3);
                                // with no titles array, no index is put but the message is still
                                // sent.
                                if (ALERT.equals(dialogType, ignoreCase = true)) {
                                    result.put("buttonIndex", 0)
                                } else if (ACTION_SHEET.equals(dialogType, ignoreCase = true)) {
                                    val otherButtons = arguments.getCharSequenceArray(BUTTON_TITLES_KEY)
                                    val cancelButtonIndex = otherButtons?.size
                                    if (cancelButtonIndex != null) {
                                        result.put("buttonIndex", cancelButtonIndex)
                                    }
                                }
                                sendMessageToDelegateJavaScript(dialogType, result)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        })
            }
            if (arguments.containsKey(OTHER_BUTTONS_KEY)) {

                // fallback for single-string case
                val otherButtons = arguments.getCharSequenceArray(OTHER_BUTTONS_KEY)
                val activity = activity
                // Null or empty adds nothing, more than one title fills the list in the custom
                // view, and one title (or several with no activity) becomes the positive button
                // using only the first title.
                if (otherButtons == null || otherButtons.isEmpty()) {
                    // do nothing
                } else if (otherButtons.size > 1 && activity != null) {
                    // Recolors each row's text with the theme gray so rows match the app theme
                    // rather than the default list style.
                    val adapter = object : ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, otherButtons) {
                        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                            val view = super.getView(position, convertView, parent)
                            val text: TextView? = view.findViewById(android.R.id.text1)
                            if (text != null) {
                                text.setTextColor(QThemeUtil.getThemeColor(context, R.attr.color_text_gray_ultradark))
                            }
                            return view
                        }
                    }
                    listView?.adapter = adapter
                    listView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        val result = JSONObject()
                        try {
                            // Shifted by one so index 0 stays for cancel (row 0 gives "1"); this
                            // path sends a string, whereas the other paths put an integer.
                            result.put("buttonIndex", "" + (position + 1)) // cancel is position 0
                            sendMessageToDelegateJavaScript(dialogType, result)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // List row clicks do not close the dialog on their own, so it is dismissed
                        // here, which also triggers onDismiss and its -1 message.
                        val dialog = dialog
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    }
                } else {
                    // Dialog buttons close the dialog themselves, so no dismiss call is needed
                    // here.
                    alertDialogBuilder.setPositiveButton(otherButtons[0]) { dialog, which ->
                        val result = JSONObject()
                        try {
                            result.put("buttonIndex", 1) // cancel is position 0
                            sendMessageToDelegateJavaScript(dialogType, result)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            if (arguments.containsKey(BUTTON_TITLES_KEY)) {
                // Reports the 0-based item index as given by the dialog, without the shift used
                // for other buttons.
                alertDialogBuilder.setItems(arguments.getCharSequenceArray(BUTTON_TITLES_KEY), DialogInterface.OnClickListener { dialog, index ->
                    val result = JSONObject()
                    try {
                        result.put("buttonIndex", index)
                        sendMessageToDelegateJavaScript(dialogType, result)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val theDialog = this@QDialogFragment.dialog
                    theDialog?.dismiss()
                })
            }
        }
        val dialog = alertDialogBuilder.create()
        // Tapping outside cancels the dialog, which reaches onDismiss and reports -1.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /**
     * Sends only when the weak reference still resolves; otherwise it logs an error and the result
     * is dropped.
     */
    private fun sendMessageToDelegateJavaScript(messageName: String?, data: JSONObject) {
        // send back the pick information
        val delegate = if (delegate == null) null else delegate!!.get()
        if (delegate != null) {
            delegate.sendMessageToJavaScript(messageName, data)
        } else {
            QLog.e(TAG, "trying to send message to null delegate")
        }
    }

    /**
     * Runs on every dismissal, including after a button press, so JavaScript always receives -1
     * last.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val result = JSONObject()
        try {
            result.put("buttonIndex", -1)
            sendMessageToDelegateJavaScript(dialogType, result)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        super.onDismiss(dialog)
    }

    companion object {
        private val TAG = QUtil.makeTagName(QDialogFragment::class.java)

        // keys for the dialogs we care about
        const val TITLE_KEY = "title"
        const val MESSAGE_KEY = "message"
        /**
         * Only read by onCreateDialog; newInstance never sets it, so that branch needs a Bundle
         * built elsewhere.
         */
        const val BUTTON_TITLES_KEY = "buttonTitles" // both action sheet & alert
        const val DIALOG_TYPE = "dialog_type"

        const val CANCEL_KEY = "cancelButtonTitle"
        const val OTHER_BUTTONS_KEY = "otherButtonTitles"

        // message names sent back to javascript
        const val ALERT = "alertButtonClicked"
        /**
         * Also used as a dialog type value, which selects the cancel index rule in onCreateDialog.
         */
        const val ACTION_SHEET = "actionSheetDismissed"

        /**
         * Always creates the alert type. Null values are still stored under their keys, so
         * containsKey checks in onCreateDialog pass; only the message has an explicit null check
         * there.
         */
        fun newInstance(delegate: QWebViewController, title: CharSequence?, message: CharSequence?, cancelButton: CharSequence?, otherButtonTitles: Array<out CharSequence?>?): QDialogFragment {
            val dialogFragment = QDialogFragment()

            // default ios-style alert
            val bundle = Bundle()
            dialogFragment.delegate = WeakReference(delegate)
            bundle.putCharSequence(TITLE_KEY, title)
            bundle.putCharSequence(MESSAGE_KEY, message)
            bundle.putCharSequence(CANCEL_KEY, cancelButton)
            bundle.putCharSequenceArray(OTHER_BUTTONS_KEY, otherButtonTitles)
            bundle.putCharSequence(DIALOG_TYPE, ALERT)
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
