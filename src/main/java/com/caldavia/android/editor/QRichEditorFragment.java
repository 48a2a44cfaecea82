/*
 * Hosts a rich text editor running as JavaScript in a WebView page, with native toolbars and image
 * and mention insertion. Native code never evaluates script directly: callJs queues calls into a
 * locked buffer that the page drains through getPendingJS on the "AndroidQRichEditor" bridge. The
 * page reports back through @JavascriptInterface methods, which run on the WebView bridge thread,
 * so UI work is posted to the UI thread and shared fields are guarded by locks. Content is fetched
 * asynchronously: setNextUpdateRunnable stores a callback, asks the page for its content, and the
 * page's updateContentState reply stores the content and runs that callback. A separate toolbar is
 * used in portrait and the activity's action bar toolbar in landscape, with currentToolbar
 * pointing at the active one.
 */
package com.caldavia.android.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.caldavia.android.R;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.ThreadUtil;
import com.caldavia.android.util.KeyboardUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** QRichEditorFragment handles rich text editing */
public class QRichEditorFragment extends QBaseEditorFragment {

    public static final String SEARCH_BAR_INITIALLY_VISIBLE = "searchBarInitiallyVisible";
    public static final String SEARCH_HINT = "SEARCH_HINT";
    /**
     * Log tag used by every QLog call here, including from the inner bridge class.
     */
    protected static String TAG = QRichEditorFragment.class.getSimpleName();
    private static final String EDITOR_HTML = "file:///android_asset/rich_text_editor.html";
    /**
     * Request codes matched in onActivityResult for gallery selection, camera capture and mention
     * picking.
     */
    private static final int SELECT_IMAGE_REQUEST_CODE = 64;
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 65;
    private static final int MENTION_REQUEST_CODE = 66;

    private static final String TEXT = "text";
    // local alphabet used for generating random strings
    private static final String ALPHABET ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";

    private QRichTextWebView webview;
    private QRichEditorJSInterface jsInterface;
    // container currently holding the caret ("text" or "details")
    private String activeContainer = TEXT;
    /**
     * JSON string from the page's last updateEditorState; it is sent back through load and
     * setEditorHtml so the page can restore the caret.
     */
    private String caretState = "";
    /**
     * Sent to the page in load and setEditorHtml; recomputed from the WebView height in
     * updateKeyboardState.
     */
    private boolean keyboardShown = true;
    /**
     * Latest button state reported by the page; reapplied to a toolbar whenever the toolbar is
     * swapped or set up.
     */
    private JSONObject buttonsState = new JSONObject();

    private QTextToolbarView separateToolbar;
    private QTextToolbarView actionBarToolbar;
    private QTextToolbarView currentToolbar;

    /**
     * File set through setEditorImage, used as the capture result when the camera returns no data
     * URI; cleared after each image result.
     */
    private File editorImage = null;
    /**
     * WebView height measured in showKeyboard, used by updateKeyboardState as the baseline for
     * detecting the keyboard.
     */
    private int webViewOriginalHeight;
    /**
     * Selection saved in onPause or reported by the page through setCaretPosition, and restored by
     * resetCaretPosition.
     */
    private int selectionStart = 0;
    private int selectionEnd = 0;
    /**
     * Callback waiting for the next content report from the page; read and written only while
     * holding the fragment's monitor.
     */
    private Runnable nextUpdateRunnable = null;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.richtext_fragment, container, false);

        webview = (QRichTextWebView) view.findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        // The editor page is a bundled asset; once its DOM is ready it calls domLoaded through the
        // bridge registered below.
        webview.loadUrl(EDITOR_HTML);
        jsInterface = new QRichEditorJSInterface(this);
        webview.addJavascriptInterface(jsInterface, "AndroidQRichEditor");

        // Held weakly so the WebView does not keep the fragment alive.
        webview.editorDelegate = new WeakReference<QRichEditorFragment>(this);

        separateToolbar = (QTextToolbarView) view.findViewById(R.id.toolbar_separate);
        separateToolbar.setIsActionBarStyle(false);

        // This toolbar lives in the activity's layout, not the fragment's, so the hosting activity
        // must provide R.id.toolbar_actionbar.
        actionBarToolbar = (QTextToolbarView) getActivity().findViewById(R.id.toolbar_actionbar);
        actionBarToolbar.setIsActionBarStyle(true);

        currentToolbar = separateToolbar;

        // Only visibility is chosen here; currentToolbar stays on the separate toolbar until
        // onConfigurationChanged or updateActionBar moves it to the action bar toolbar in
        // landscape.
        if (isLandscape()) {
            separateToolbar.setVisibility(View.GONE);
            actionBarToolbar.setVisibility(View.VISIBLE);

        } else {
            separateToolbar.setVisibility(View.VISIBLE);
            actionBarToolbar.setVisibility(View.GONE);
        }

        setupToolbar();

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        // on 4.4.3 and 4.4.4 the editor page is reloaded once the DOM has been loaded before
        if (jsInterface.domLoaded) {
            String releaseVersion = Build.VERSION.RELEASE;
            if ("4.4.4".equals(releaseVersion) || "4.4.3".equals(releaseVersion)) {
                webview.reload();
                // After the reload the selection saved in onPause is restored with a delay.
                resetCaretPosition();
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (webview != null) {
            // Records the selection that the input method last saw; the getCaretPosition call
            // below asks the page too, and its reply through setCaretPosition overwrites these
            // values when it arrives.
            InputConnection inputConnection = webview.getInputConnection();
            if (inputConnection != null) {
                ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                if (extractedText != null) {
                    this.selectionStart = extractedText.selectionStart;
                    this.selectionEnd = extractedText.selectionEnd;
                }
            }
            jsInterface.callJs("getCaretPosition");
        }
    }

    public void resetCaretPosition () {
        // Runs on the main looper 300 ms later, giving the reloaded page time before the cursor is
        // set and the keyboard is requested.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                webview.setCursorPosition(selectionStart, selectionEnd);
                jsInterface.showKeyboard("");

            }
        }, 300);
    }

    /**
     * Binds whichever toolbar is current to this fragment and the bridge, then syncs it with the
     * current container and button state; it must be called again whenever currentToolbar changes.
     */
    private void setupToolbar() {
        currentToolbar.setFragment(this);
        currentToolbar.setJsInterface(jsInterface);
        currentToolbar.setTextFormat(textFormat);
        currentToolbar.setDetailsFormat(detailsFormat);
        currentToolbar.updateAvailableControls(activeContainer);
        currentToolbar.updateButtonsState(buttonsState);
    }

    protected void onActionStateChanged() {
        updateActionBar();
    }

    void updateEditorContent() {
        // Has no effect until the page reports domLoaded, since load already sends the content on
        // first load.
        jsInterface.setEditorHtml();
    }

    /**
     * Content is kept in the base fields by updateContentState replies from the page, so nothing
     * is read here.
     */
    public void getEditorContent () {
    }

    protected void insertImage(String uri) {
        // Image ids are "img_" followed by 10 random characters, giving the page a handle for the
        // inserted element.
        String id = "img_" + generateRandomString(10);
        jsInterface.insertImage(id, uri);
    }

    /**
     * Each character is chosen with java.util.Random from ALPHABET, filling the array from the
     * last index down to 0; for example length 10 fills s[9] first and s[0] last, and length 0
     * returns an empty string.
     */
    public static String generateRandomString(int length) {
        Random random = new Random();
        char[] s = new char[length];
        int n = ALPHABET.length();
        while (length > 0) {
            s[--length] = ALPHABET.charAt(random.nextInt(n));
        }
        return new String(s);
    }

    private void uploadImage(String localPath) {
        // The editor is disabled for the whole upload; it is re-enabled by onFailure here or by
        // the page's imageUploadSuccess or imageUploadFailure reply after insertImage.
        disableEditor();
        JSONObject params = new JSONObject();
        try {
            params.put("action", "upload_image_via_post");
        } catch (JSONException ignored) { // won't happen
            QLog.e(TAG, "image upload prepare fail", ignored);
        }

        safeToast(R.string.image_uploading);
        ImageUtil.INSTANCE.uploadImage(params, localPath, new QNetworkCalls.QApiCallback() {

            public void onFinish(JSONObject response) {
                try {
                    // A response without "url" throws JSONException and falls into onFailure, so
                    // the editor is re-enabled with a failure toast.
                    insertImage(response.getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure();
                }
            }

            public void onFailure() {
                safeToast(R.string.image_upload_failure);
                enableEditor();
            }
        }, false);

    }

    public void setEditorImage(File image) {
        editorImage = image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
                Uri selectedImageUri = data.getData();
                // The picked content URI is copied into a temporary file so the upload gets a file
                // path; editorImage is cleared right after the upload starts.
                editorImage = ImageUtil.INSTANCE.createTempFileFromUri(selectedImageUri);
                uploadImage(editorImage.getAbsolutePath());
                editorImage = null;
            } else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
                // image taken from the external storage
                String uriString = (data == null) ? null : data.getDataString();
                // image taken to local storage, used when external storage unavailable
                if (uriString == null && editorImage != null) {
                    uriString = editorImage.getAbsolutePath();
                }
                QLog.v(TAG, "[onActivityResult] image URI: " + uriString);
                if (uriString != null) {
                    uploadImage(uriString);
                } else {
                    QLog.v(TAG, "[onActivityResult][" + requestCode + "][" + resultCode + "] Could not retrieve result for: " + data);
                    safeToast(R.string.no_image_directory);
                }
                editorImage = null;
            } else if (requestCode == MENTION_REQUEST_CODE) {
                // Expects a JSON string with "text" and an object "target"; malformed data is only
                // printed and no mention is inserted.
                String intentdata = data.getStringExtra("data");
                try {
                    JSONObject dobj = new JSONObject(intentdata);
                    String inserttext = dobj.getString("text");
                    JSONObject target = dobj.getJSONObject("target");
                    String uniqueId = generateRandomString(10);
                    // The link data is stored under the bare random id while the page element gets
                    // the id "qlink_" plus that id, so both share the same suffix.
                    updateData(target, uniqueId, inserttext);
                    jsInterface.mention("qlink_"+uniqueId, inserttext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds {"target": target, "options": {"unlinked_text": text}} and stores it under uniqueId
     * in the data of the container that holds the caret; any container other than "details" or
     * "text" stores nothing, and a missing data object is created first.
     */
    private void updateData(JSONObject target, String uniqueId, String inserttext) {
        try {
            JSONObject options = new JSONObject();
            options.put("unlinked_text", inserttext);
            JSONObject obj = new JSONObject();
            obj.put("target", target);
            obj.put("options", options);
            if (activeContainer.equals("details")) {
                if (detailsData == null) {
                    detailsData = new JSONObject();
                }
                detailsData.put(uniqueId, obj);
            } else if (activeContainer.equals(TEXT)) {
                if (textData == null) {
                    textData = new JSONObject();
                }
                textData.put(uniqueId, obj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void handleKeyEvent (KeyEvent event) {
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        // Only a delete key press is forwarded; the page's deleteImg handles removing an image at
        // the caret, and all other keys and key releases are ignored.
        if (keyAction == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            jsInterface.callJs("deleteImg");
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Swaps which toolbar is visible and current to match the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            separateToolbar.setVisibility(View.GONE);
            actionBarToolbar.setVisibility(View.VISIBLE);

            currentToolbar = actionBarToolbar;
        } else {
            separateToolbar.setVisibility(View.VISIBLE);
            actionBarToolbar.setVisibility(View.GONE);

            currentToolbar = separateToolbar;
        }

        currentToolbar.updateAvailableControls(activeContainer);
        currentToolbar.updateButtonsState(buttonsState);

        // setupToolbar repeats the two update calls above and also binds the fragment, bridge and
        // formats to the newly current toolbar.
        setupToolbar();
    }

    @Override
    public void updateActionBar () {
        // In landscape the action bar toolbar is made current and rebound before the base class
        // refreshes the action bar; portrait leaves currentToolbar as it is.
        if (isLandscape()) {
            actionBarToolbar.setVisibility(View.VISIBLE);
            currentToolbar = actionBarToolbar;
            setupToolbar();
        }

        super.updateActionBar();
    }

    private boolean isLandscape () {
        // Returns false when the fragment is not added, since its resources can't be read then.
        if (isAdded()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }
        }
        return false;
    }

    /* inner classes */

    class QRichEditorJSInterface {

        /**
         * Set once the page has finished loading; until then setEditorHtml sends nothing.
         */
        private boolean domLoaded = false;
        /**
         * Guards pendingJS, which callJs fills from native code while getPendingJS drains it on
         * the bridge thread.
         */
        private final Object JS_LOCK = new Object();
        private StringBuilder pendingJS;
        private QRichEditorFragment context;

        public QRichEditorJSInterface (QRichEditorFragment context) {
            this.context = context;
        }

        /**
         * Each argument is quoted by formatJsString and the call is appended with "; " to the
         * pending buffer instead of being run; for example callJs("insertImage", id, uri) queues
         * "javascript:window.JSQRichEditor.insertImage(" followed by the two quoted arguments
         * joined by a comma, then ")".
         */
        public void callJs(String fn, String... args) {
            ArrayList<String> quotedArgs = new ArrayList<String>();
            for (int i = 0; i < args.length; i++) {
                quotedArgs.add(QUtil.INSTANCE.formatJsString(args[i]));
            }
            String js = "javascript:" + "window.JSQRichEditor." + fn
                    + "(" + TextUtils.join(",", quotedArgs) + ")";
            synchronized (JS_LOCK) {
                if (pendingJS == null) {
                    pendingJS = new StringBuilder();
                } 
                pendingJS.append(js).append("; ");
            }
        }

        @JavascriptInterface
        public String getPendingJS() {
            // Returns the whole buffer and empties it under the lock, so each queued call is
            // handed to the page only once.
            synchronized (JS_LOCK) {
                String js = pendingJS.toString();
                pendingJS.setLength(0);
                return js;
            }
        }

        @JavascriptInterface
        public void domLoaded() {
            QLog.i(TAG, "[domLoaded] Editor's HTML DOM is loaded");
            boolean enableFormatHack = SDKVersionUtil.hasKitKat();
            // Sends the full starting state in one call: editor type, content and placeholders for
            // both fields, the saved caret state, and flags for the keyboard and for the
            // KitKat-or-later format handling.
            callJs("load",
                    editorType,
                    textContent,
                    textPlaceholder,
                    detailsContent,
                    detailsPlaceholder,
                    caretState,
                    Boolean.toString(keyboardShown),
                    Boolean.toString(enableFormatHack));
            // Set after the load call is queued, so setEditorHtml calls made before this point are
            // dropped rather than sent ahead of load.
            this.domLoaded = true;
        }

        @JavascriptInterface
        public void imageUploadSuccess() {
            // Called by the page after an image inserted through insertImage has finished; it ends
            // the disabled state begun in uploadImage.
            safeToast(R.string.image_upload_success);
            context.enableEditor();
            KeyboardUtil.INSTANCE.showKeyboard(webview, getActivity());
        }

        @JavascriptInterface
        public void imageUploadFailure() {
            safeToast(R.string.image_upload_failure);
            context.enableEditor();
            KeyboardUtil.INSTANCE.showKeyboard(webview, getActivity());
        }

        public void setEditorHtml() {
            if (this.domLoaded) {
                callJs("setEditorHtml",
                        context.textContent,
                        context.textPlaceholder,
                        context.detailsContent,
                        context.detailsPlaceholder,
                        caretState,
                        Boolean.toString(keyboardShown));
            }
        }

        /**
         * Stores the content, then takes and clears the pending callback under the fragment's
         * monitor so it runs at most once; if the activity is gone the callback is kept and not
         * run.
         */
        private void _updateContentState(String textContent, String detailsContent) {
            context.textContent = textContent;
            context.detailsContent = detailsContent;
            Activity activity = getActivity();
            Runnable runnable = null;
            synchronized (QRichEditorFragment.this) {
                if (activity != null && nextUpdateRunnable != null) {
                    runnable = nextUpdateRunnable;
                    nextUpdateRunnable = null;
                }
            }
            if (runnable != null) {
                activity.runOnUiThread(runnable);
            }
        }
        @JavascriptInterface
        public void updateContentState(String textContent, String detailsContent) {
            _updateContentState(textContent, detailsContent);
            // After storing content, the action bar is refreshed on the UI thread through
            // onActionStateChanged.
            ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
                public void run() {
                    context.onActionStateChanged();
                }
            });
        }

        @JavascriptInterface
        public void updateKeyboardState() {
            if (webview != null) {
                // Treats the keyboard as open when the WebView has shrunk by more than 100 pixels
                // from the height recorded in showKeyboard; for example with a baseline of 1200 a
                // height of 700 gives true and 1150 gives false.
                keyboardShown = webview.getMeasuredHeight() < webViewOriginalHeight - 100;
            }
        }

        @JavascriptInterface
        public void updateEditorState(String state) {
            // The state JSON carries a "buttonsState" object and a "caretState" string that is
            // itself JSON with an "activeContainer"; on a parse error it is printed, and fields
            // already assigned keep their new values.
            try {
                JSONObject obj = new JSONObject(state);
                buttonsState = obj.getJSONObject("buttonsState");
                caretState = obj.getString("caretState");
                updateKeyboardState();
                JSONObject caretObj = new JSONObject(caretState);
                final String activeContainerId = caretObj.getString("activeContainer");

                ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
                    public void run() {
                        // The available controls are rebuilt only when the caret moves to another
                        // container; button states are refreshed on every report.
                        if (!activeContainer.equals(activeContainerId)) {
                            activeContainer = activeContainerId;
                            currentToolbar.updateAvailableControls(activeContainer);
                        }
                        currentToolbar.updateButtonsState(buttonsState);

                        if (isLandscape()) {
                            updateActionBar();
                        }
                    }
                });
            } catch (JSONException e) {
                System.out.println(e);
            }
        }

        @JavascriptInterface
        public void showKeyboard(final String encodedCaretState) {
            QLog.i(TAG, "jsinterface showKeyboard");
             // Measured on the bridge thread before the keyboard opens, giving updateKeyboardState
             // its baseline.
             webViewOriginalHeight = webview.getMeasuredHeight();
            ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
                public void run() {
                    webview.requestFocus();
                    KeyboardUtil.INSTANCE.showKeyboard(webview, getActivity());
                    // Queues the caret focus call back to the page with the state it passed in.
                    callJs("setCaretFocus", encodedCaretState);//setting caret focus here in case it is not working from load event
                    Handler handlerTimer = new Handler();
                    // The keyboard is requested again 300 ms later on this handler.
                    handlerTimer.postDelayed(new Runnable() {
                        public void run() {
                             KeyboardUtil.INSTANCE.showKeyboard(webview, getActivity());
                        }
                    }, 300);
                }
            });
        }

        @JavascriptInterface
        public void setCaretPosition(int start, int end) {
            // Selection reported by the page in answer to getCaretPosition; resetCaretPosition
            // uses it.
            selectionStart = start;
            selectionEnd = end;
        }

        public void mention(String uniqueId, String inserttext) {
            // Both the id and the inserted text are HTML-escaped before going into the anchor; for
            // example a text of A&B becomes A&amp;B.
            String htmlText = "<a href=\"#\" id=\"" + TextUtils.htmlEncode(uniqueId) + "\" class=\"qlink qtext_editor_link_text qtext_editor_link\">" + TextUtils.htmlEncode(inserttext) + "</a>";
            callJs("mention", htmlText);
        }

        @JavascriptInterface
        public void insertImage(String id, String uri) {
            callJs("insertImage", id, uri);
        }

        public void loadCloudImage(String id, String uri) {
            callJs("loadCloudImage", id, uri);
        }

        public void deleteImagePlaceholder(String id) {
            callJs("deleteImagePlaceholder", id);
        }

        @JavascriptInterface
        public void setMoveInsteadOfSpace() {
            // Forwards the page's request to the WebView subclass.
            webview.setMoveInsteadOfSpace();
        }

        @JavascriptInterface
        public void p(String msg) {
            // Writes messages from the page to standard output, prefixed with "===JS: ".
            System.out.println("===JS: " + msg);
        }
    }

    @Override
    public void setNextUpdateRunnable(Runnable runnable) {
        // A callback already pending is replaced and never runs; the new one runs when the page
        // answers the updateContentState request below.
        synchronized (this) {
            nextUpdateRunnable = runnable;
        }
        jsInterface.callJs("updateContentState");
    }

    public void stopWebview() {
        // Destroys the WebView and clears the reference; onPause and updateKeyboardState check for
        // null, so they skip it afterwards.
        if(webview != null) {
            webview.destroy();
            webview = null;
        }
    }
}
