/*
 * Connects named messages from web pages to native actions by registering one handler per message
 * name with QMessageBroadcaster. Each handler receives the message's JSON payload and the
 * QWebViewController of the page that sent it, and acts on cookies, the key-value store, dialogs,
 * the clipboard, permissions or the web view itself. Handlers that answer the page read a
 * "callbackId" from the payload and pass it, with an optional JSON result, to
 * invokeJavaScriptCallback. Nothing here holds state between messages; the handlers exist only
 * after registerCallbacks has run.
 */
package com.caldavia.android.messages

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.registerForMessage
import com.caldavia.android.logging.QDeferredDeepLinkHelper
import com.caldavia.android.managers.QPopoverMenuManager
import com.caldavia.android.managers.QToastManager
import com.caldavia.android.messages.callbacks.SetPageActionMessage
import com.caldavia.android.messages.callbacks.ShowNativeShareMessage
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.QDialogFragment
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.ClipboardUtil
import com.caldavia.android.util.ImageOptionsUtil
import com.caldavia.android.util.ImageUtil
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.PermissionUtil
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.SDKVersionUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton whose only job is the one-time registration in registerCallbacks.
 */
object QWebViewMessageHandler {
    /**
     * Tag handed to each QRunnable posted by the image-delete callbacks.
     */
    private val TAG = QUtil.makeTagName(QWebViewMessageHandler::class.java)

    /**
     * Registers every handler in one pass; payload fields read with getString, getInt or
     * getBoolean throw JSONException out of the handler when missing, while opt* reads fall back
     * to "", 0, false or NaN.
     */
    fun registerCallbacks() {
        // Cookie
        QMessageBroadcaster.register(MessageDict.SET_COOKIE) { data, webviewController ->
            val name = data.getString("name")
            // optString yields "" for a missing value, so an absent value and an empty one both
            // clear the cookie.
            val value = data.optString("value")
            if (value.isNotEmpty()) {
                QCookies.setCookie(name, value)
            } else {
                QCookies.clearCookie(name)
            }
            // Optional callback
            if (data.has("callbackId")) {
                // The page is called back only when it asked for it, and the callback carries no
                // result.
                val key = data.getString("callbackId")
                webviewController.invokeJavaScriptCallback(key)
            }
        }

        // Reload
        QMessageBroadcaster.register(MessageDict.RELOAD) { data, webviewController ->
            webviewController.reload(data.optBoolean("userReloaded", false))
        }

        // Set Page Action
        QMessageBroadcaster.register(MessageDict.SET_PAGE_ACTION, SetPageActionMessage())

        // Set Canonical URL
        QMessageBroadcaster.register(MessageDict.SET_CANONICAL_URL) { data, webviewController ->
            webviewController.url = data.optString("url")
        }

        // Set User Defaults - String
        QMessageBroadcaster.register(MessageDict.SET_USER_STRING_DEFAULT) { data, _ ->
            QKeyValueStore.setString(data.optString("key"), data.optString("value"))
        }

        // Set User Defaults - Integer
        QMessageBroadcaster.register(MessageDict.SET_USER_INT_DEFAULT) { data, _ ->
            QKeyValueStore.setInteger(data.optString("key"), data.optInt("value"))
        }

        // Set User Defaults - Float
        QMessageBroadcaster.register(MessageDict.SET_USER_FLOAT_DEFAULT) { data, _ ->
            QKeyValueStore.setString(data.optString("key"), data.optDouble("value").toString())
        }

        // Set User Defaults - Boolean
        QMessageBroadcaster.register(MessageDict.SET_USER_BOOLEAN_DEFAULT) { data, _ ->
            QKeyValueStore.setBoolean(data.optString("key"), data.optBoolean("value"))
        }

        // Set User Defaults - JSON
        QMessageBroadcaster.register(MessageDict.SET_USER_JSONOBJECT_DEFAULT) { data, _ ->
            QKeyValueStore.setJSONObject(data.optString("key"), data.optString("value"))
        }

        // Set User Defaults - JSONArray
        QMessageBroadcaster.register(MessageDict.SET_USER_JSONARRAY_DEFAULT) { data, _ ->
            QKeyValueStore.setJSONArray(data.optString("key"), data.optString("value"))
        }

        // Show PMSG
        QMessageBroadcaster.register(MessageDict.SHOW_PMSG) { data, webviewController ->
            QToastManager.getToastManager()?.showToastFromJSONData(data, webviewController)
        }

        // Set page background
        QMessageBroadcaster.register(MessageDict.SET_BACKGROUND_COLOR) { data, webviewController ->
            val red: Int = data.optInt("red")
            // optInt returns 0 for a missing channel; each channel is expected in 0 to 255, since
            // the shifts below are OR-ed without masking.
            val green: Int = data.optInt("green")
            val blue: Int = data.optInt("blue")
            // Alpha arrives as a fraction: 0.5 becomes 127 because toInt truncates 127.5, and a
            // missing alpha is NaN, which toInt turns into 0, a fully transparent colour.
            val alpha: Int = (data.optDouble("alpha") * 255.0).toInt()

            // get color int
            val color = (alpha shl 24) or (red shl 16) or (green shl 8) or blue

            // Example: red 255, green 0, blue 0, alpha 1.0 packs to 0xFFFF0000 in ARGB order.
            val data = JSONArray()
            data.put(color)
            webviewController.registerBackgroundColor(color)
        }

        // Show Alert
        QMessageBroadcaster.register(MessageDict.SHOW_ALERT) { data, webviewController ->
            var title = data.optString("title")
            // Both fields default to "" when absent.
            var message = data.optString("message")

            // If only 'title' is given, move it to the message position
            if (title.isNotEmpty() && message.isEmpty()) {
                // An alert with only a title shows that text as the body, with an empty title.
                message = title
                title = ""
            }

            val context = Quora.getContext()
            // The localized cancel label is the default only when a context exists; without one, a
            // missing cancelButtonTitle gives null.
            val cancelButtonTitle = data.optString("cancelButtonTitle", context?.getString(R.string.alert_dialog_cancel))
            // A present otherButtonTitles array replaces the default OK button entirely, even when
            // it is empty.
            val otherButtonTitleArr = data.optJSONArray("otherButtonTitles")
            var optionArr: Array<CharSequence> = arrayOf()

            if (otherButtonTitleArr != null) {
                val otherButtonTitlesList: MutableList<CharSequence> = mutableListOf()

                // replace options with what was given by API
                for (i in 0 until otherButtonTitleArr.length()) {
                    // Entries of any JSON type are stringified, so a number 3 becomes the button
                    // label "3".
                    val obj: Any = otherButtonTitleArr.get(i)
                    otherButtonTitlesList.add(obj.toString())
                }

                optionArr = otherButtonTitlesList.toTypedArray()
            } else if (context != null) {
                optionArr = arrayOf(
                    context.getString(R.string.alert_dialog_ok)
                )
            }

            val dialogFragment = QDialogFragment.newInstance(webviewController, title, message, cancelButtonTitle, optionArr)
            // The dialog is shown only when the controller can supply a fragment manager;
            // otherwise the message is dropped silently.
            val manager = webviewController.getFragmentManager()

            manager?.let {
                dialogFragment.show(manager, "dialogFragment")
            }
        }

        // Show Action sheet
        QMessageBroadcaster.register(MessageDict.SHOW_ACTION_SHEET) { data, webviewController ->
            webviewController.getQBaseActivity()?.showPopoverMenu(data, webviewController)
        }

        // Show native share sheet
        QMessageBroadcaster.register(MessageDict.SHOW_NATIVE_SHARE_SHEET, ShowNativeShareMessage())

        // Share copy URL
        QMessageBroadcaster.register(MessageDict.SHARE_COPY_URL) { data, webviewController ->
            val url = data.getString("url")

            // copy to clipboard
            val clipboard = Quora.getContext()?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // The label "Quora URL" only describes the clip; the copied text is the url field,
            // which must be present.
            val clip = ClipData.newPlainText("Quora URL", url)
            clipboard?.setPrimaryClip(clip)

            // show toast
            val message = webviewController.getQBaseActivity()?.getString(R.string.copy_successful)

            // The confirmation toast depends on the activity for its string, so no toast appears
            // when the controller has no activity, even though the copy still happened.
            message?.let { msg ->
                Toast.makeText(Quora.getContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }

        // Input Image
        QMessageBroadcaster.register(MessageDict.INPUT_IMAGE) { data, webviewController: QWebViewController ->
            val activity = webviewController.getQBaseActivity() ?: return@register
            // Without an activity there is nowhere to show the options, so the message is ignored.
            val allowDelete = data.optBoolean("allow_remove_image")
            // A copy of the whole payload, reused as the API request when the user chooses delete.
            val qData = QJSONObject(data.toString())
            val imageOptions = ImageOptionsUtil.getImageOptions(activity, allowDelete)
            // The option list depends on the device and on allowDelete; an empty list means no
            // image source is available.
            val options: ArrayList<String> = imageOptions.options

            if (options.size > 0) {
                // indexOf gives -1 when the delete label is not among the options, which is passed
                // on to the popover unchanged.
                val deleteIndex: Int = options.indexOf(imageOptions.stringImageDelete)
                val buttonClickedListener: QPopoverMenuManager.ButtonClickedListener = object : QPopoverMenuManager.ButtonClickedListener {
                    override fun onButtonClicked(buttonIndex: Int) {
                        // The tapped index maps back to its label, and the action is picked by
                        // comparing labels, so the labels from ImageOptionsUtil must all differ.
                        val selected: String = options[buttonIndex]
                        if (imageOptions.stringImagePickNoun == selected) {
                            // Pick and capture both receive the original payload, so the upload
                            // step reads the same message the page sent.
                            ImageUtil.selectAndUploadImageToApi(webviewController, data)
                        } else if (imageOptions.stringImageCapture == selected) {
                            ImageUtil.captureAndUploadImageToApi(webviewController, data)
                        } else if (imageOptions.stringImageDelete == selected) {
                            // Delete sends the copied payload straight to the API instead of
                            // uploading anything.
                            QNetworkCalls.callApi(qData, object : QNetworkCalls.QApiCallback {
                                override fun onFinish(data: JSONObject) {
                                    // The toast is posted through runOnUiThread so it is shown on
                                    // the main thread whatever thread onFinish runs on.
                                    webviewController.getQBaseActivity()?.runOnUiThread(object : QRunnable(TAG) {
                                        override fun tryRun() {
                                            Toast.makeText(Quora.getContext(), R.string.image_delete_success, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                    // The page is told about a finished delete with the same
                                    // message name as a finished upload; this call is not posted
                                    // to the UI thread.
                                    webviewController.sendMessageToJavaScript("imageUploadFinished")
                                }

                                override fun onFailure() {
                                    // A failed delete only shows a toast; the page receives no
                                    // message.
                                    webviewController.getQBaseActivity()?.runOnUiThread(object : QRunnable(TAG) {
                                        override fun tryRun() {
                                            Toast.makeText(Quora.getContext(), R.string.image_delete_failure, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }
                            })
                        }
                    }
                }
                // The popover takes the delete index as well as the listener, which receives
                // indexes into this same options list.
                ImageOptionsUtil.showPopover(
                    activity, webviewController,
                    options,
                    deleteIndex,
                    buttonClickedListener
                )
            } else {
                // Reached when the option list is empty, telling the user the image request cannot
                // be handled.
                ImageOptionsUtil.showCantHandlerImageToast(activity)
            }
        }

        // WebView Debuggable Mode
        QMessageBroadcaster.register(MessageDict.SET_NATIVE_DEBUGGABLE) { data, _ ->
            WebView.setWebContentsDebuggingEnabled(data.getBoolean("debuggable"))
        }

        // Set caret position
        QMessageBroadcaster.register(MessageDict.SET_CARET_POS) { data, webviewController ->
            webviewController.caretPos = data.getInt("selectionStart")
        }

        // Save native credentials
        QMessageBroadcaster.register(MessageDict.SAVE_CREDENTIALS) { data, webviewController ->
            val activity = webviewController.getQBaseActivity()
            // Missing email or password are passed on as empty strings.
            LoginManager.saveCredentials(data.optString("email"), data.optString("password"), activity)
        }

        // Get keyboard languages
        QMessageBroadcaster.register(MessageDict.GET_KEYBOARD_LANGUAGES) { data, webviewController ->
            val key = data.getString("callbackId")
            // The reply holds the keyboard languages as an array plus the system locale under
            // os_locale.
            val languages: List<String> = QUtil.getKeyboardLanguages(webviewController.getContext())
            val json = QJSONObject()
            json.put("languages", JSONArray(languages))
            json.put("os_locale", QUtil.getSystemLocale())
            webviewController.invokeJavaScriptCallback(key, json)
        }

        // Get push notification settings
        QMessageBroadcaster.register(MessageDict.GET_PUSH_NOTIF_SETTINGS) { data, webviewController ->
            val key = data.getString("callbackId")
            // The callbackId is read before the activity check, so a missing id throws even when
            // there is no activity, and no reply is sent when the activity is gone.
            val activity = webviewController.getQBaseActivity() ?: return@register

            // Reports the current system setting for this app; it never asks the user.
            val areNotificationsEnabled: Boolean = NotificationManagerCompat.from(activity).areNotificationsEnabled()
            val json = QJSONObject()
            json.put("enabled", areNotificationsEnabled)
            webviewController.invokeJavaScriptCallback(key, json)
        }

        // Set page properties
        QMessageBroadcaster.register(MessageDict.SET_PAGE_PROPERTIES) { data, webviewController ->
            if (data.has("videoFullscreen")) {
                // Each property is applied only when its key is present, so one message can change
                // any subset of them.
                webviewController.setVideoFullscreen(data.optBoolean("videoFullscreen"))
            }
            if (data.has("height")) {
                // optInt gives 0 if height is present but not a number.
                webviewController.setWebViewSize(data.optInt("height"), true)
            }
            if (data.has("scrollable")) {
                val scrollable: Boolean = data.optBoolean("scrollable")
                // Scrolling is changed only when the controller still has a web view.
                webviewController.getWebview()?.setScrollable(scrollable)
            }
            if (data.has("pullToRefresh")) {
                if (data.optBoolean("pullToRefresh")) {
                    webviewController.enablePullToRefresh()
                } else {
                    webviewController.disablePullToRefresh()
                }
            }
            if (data.has("pullToRefreshProperties")) {
                // The nested object is used only when both offset and headerHeight are present;
                // otherwise the whole block is ignored.
                val pullToRefreshProperties = data.optJSONObject("pullToRefreshProperties")

                if (pullToRefreshProperties != null && pullToRefreshProperties.has("offset") && pullToRefreshProperties.has("headerHeight")) {
                    // offset and headerHeight come in dp and are converted to pixels here, while
                    // dragRate is used as given.
                    val pullToRefreshOffset = MetricsUtil.dpToPx(pullToRefreshProperties.optInt("offset").toFloat())
                    val pullToRefreshHeaderHeight = MetricsUtil.dpToPx(pullToRefreshProperties.optInt("headerHeight").toFloat())
                    // dragRate defaults to 0.5 when absent.
                    val pullToRefreshDragRate = pullToRefreshProperties.optDouble("dragRate", 0.5).toFloat()
                    // Header height is passed before offset, the reverse of the order they are
                    // read in.
                    webviewController.setPullToRefreshProperties(pullToRefreshHeaderHeight, pullToRefreshOffset, pullToRefreshDragRate)
                }
            }
        }

        // Get deferred deep link
        QMessageBroadcaster.register(MessageDict.GET_DEFERRED_DEEP_LINK) { data, webviewController ->
            val key = data.getString("callbackId")
            // getDeepLink may give null, and that null is passed to the page as the callback
            // result.
            val deepLink: JSONObject? = QDeferredDeepLinkHelper.getDeepLink()
            webviewController.invokeJavaScriptCallback(key, deepLink)
        }

        // Clear deferred deep link
        QMessageBroadcaster.register(MessageDict.CLEAR_DEFERRED_DEEP_LINK) { _, _ ->
            QDeferredDeepLinkHelper.clearDeepLink()
        }

        // Haptic feedback
        QMessageBroadcaster.register(MessageDict.HAPTIC_VIBRATION) { _, webviewController ->
            val webview = webviewController.getWebview() ?: return@register
            // CLOCK_TICK gives a short tick; with no web view the message does nothing.
            webview.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }

        // Get clipboard data
        QMessageBroadcaster.register(MessageDict.GET_CLIPBOARD_DATA) { data, webviewController ->
            val key = data.getString("callbackId")
            // The clipboard is read through the controller's activity, which may be null.
            val text = ClipboardUtil.getClipboardText(webviewController.getQBaseActivity())

            // When there is no clipboard text the page still gets a callback, with an empty
            // object.
            val json = QJSONObject()
            text?.let {
                json.put("text", text)
            }
            webviewController.invokeJavaScriptCallback(key, json)
        }

        // Asks for storage permission so the page can use photos, then reports the outcome to the
        // page as success.
        QMessageBroadcaster.register(MessageDict.REGISTER_FOR_PHOTO_PERMISSION) { data, webviewController ->
            val callBackId = data.getString("callbackId")
            // The activity is cast to Activity because the permission helper needs one.
            val activity = webviewController.getActivity() ?: return@register
            PermissionUtil.maybeRequestExternalStoragePermission(activity as Activity, object : PermissionUtil.PermissionGrantedCallback {
                override fun onGrantedPermission(isGranted: Boolean) {
                    val json = QJSONObject()
                    json.put("success", isGranted)
                    webviewController.invokeJavaScriptCallback(callBackId, json)
                }
            })
        }

        // Lets the page subscribe to a further message by name through the controller's
        // registerForMessage extension.
        QMessageBroadcaster.register(MessageDict.REGISTER_FOR_MESSAGE) { data, webviewController ->
            val messageName: String = data.optString("messageName")

            // A missing or empty messageName is ignored.
            if (TextUtils.isEmpty(messageName)) return@register

            webviewController?.registerForMessage(messageName)
        }

        // Requests the notification permission and reports the outcome to the page as success.
        QMessageBroadcaster.register(MessageDict.REGISTER_FOR_PUSH_NOTIFICATIONS) { data, webviewController ->
            val callBackId = data.getString("callbackId")
            val activity = webviewController.getActivity() ?: return@register

            // From Android 13, POST_NOTIFICATIONS is a runtime permission that must be requested,
            // and the callback reports whether it was granted.
            if (SDKVersionUtil.hasTiramisu()) {
                PermissionUtil.requestSinglePermission(activity as Activity, Manifest.permission.POST_NOTIFICATIONS, RequestCodes.PUSH_NOTIF_REQUEST,
                    object : PermissionUtil.PermissionGrantedCallback {
                        override fun onGrantedPermission(isGranted: Boolean) {
                            val json = QJSONObject()
                            json.put("success", isGranted)
                            webviewController.invokeJavaScriptCallback(callBackId, json)
                        }

                    })
            } else {
                // On older versions there is no prompt; the reply reflects whether notifications
                // are currently enabled.
                val json = QJSONObject()
                json.put("success", NotificationManagerCompat.from(activity).areNotificationsEnabled())
                webviewController.invokeJavaScriptCallback(callBackId, json)
            }
        }

        // Lets the page decide whether the back button is handled by its own JavaScript.
        QMessageBroadcaster.register(MessageDict.HANDLE_BACK_BUTTON_In_JAVA_SCRIPT) { data, webviewController ->
            if (!data.has("enabled")) return@register
            // The flag changes only when enabled is present, so a message without it leaves the
            // earlier choice unchanged.
            webviewController?.handleBackButtonInJavaScript = data.optBoolean("enabled", false)
        }

    }
}
