/*
 * Wraps a Crosswalk XWalkView so the app can drive it through QWebviewInterface. Touch and scroll
 * events go to registered listeners before the base view handles them, and each page load is
 * logged as a Crashlytics breadcrumb. The input connection created for the keyboard is kept so the
 * caret can be moved later. Load progress is read from the resource client when that client also
 * implements GetProgressInterface. The static helpers choose between Crosswalk and the system
 * WebView from a settings flag, the Android version and the installed WebView's major version.
 */
package com.caldavia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.crashlytics.android.Crashlytics;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.WebViewVersionUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class QXWebView extends XWalkView implements QWebviewInterface {
    protected static final String TAG = QXWebView.class.getSimpleName();

    /**
     * Listeners are added and never removed here; each is called in registration order, and a
     * listener registered twice is called twice.
     */
    private List<OnTouchEventListener> onTouchEventListeners = new ArrayList<>();
    private List<OnScrollChangedListener> onScrollChangedListeners = new ArrayList<>();

    /**
     * Set by onCreateInputConnection and read by setCaretPos; stays null until the keyboard first
     * asks for a connection.
     */
    private InputConnection mInputConnection;
    /**
     * Wraps the base connection on Jelly Bean and newer; both overrides pass straight through to
     * the wrapped connection, and mutable true lets the target be swapped later with setTarget.
     */
    private class RichTextInputConnection extends InputConnectionWrapper {
        public RichTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength) {
            return super.deleteSurroundingText(leftLength, rightLength);
        }


        @Override
        public boolean performEditorAction (int actionCode) {
            return super.performEditorAction(actionCode);
        }

    }

    public interface GetProgressInterface {
        int getProgress();
    }

    public QXWebView(Context context) {
        super(context);
    }

    public QXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerOnScrollChangedListener(OnScrollChangedListener l) {
        onScrollChangedListeners.add(l);
    }

    public void registerOnTouchEventListener(OnTouchEventListener l) {
        onTouchEventListeners.add(l);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Listeners see the new and old offsets before the base view runs its own scroll handling.
        for (QWebviewInterface.OnScrollChangedListener listener : onScrollChangedListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /////// QWebview interface ///////
    public void loadPage(String url) {
        load(url, null);
    }

    public void loadPage(String url, String content) {
        load(url, content);
    }

    public void loadPage(String url, Map<String, String> additionalHttpHeaders) {
        load(url, null, additionalHttpHeaders);
    }

    public int getScrollPosY() {
        return getNativeScrollY();
    }

    public boolean onTouchEvent(MotionEvent e) {
        // Every listener gets the event first; their results are ignored and the return value
        // comes only from the base view.
        for (QWebviewInterface.OnTouchEventListener listener : onTouchEventListeners) {
            listener.onTouchEvent(e, this);
        }
        return super.onTouchEvent(e);
    }

    private GetProgressInterface getProgressInterface;
    public int getProgress() {
        // Returns 0 until setResourceClient has captured a client that implements
        // GetProgressInterface.
        return getProgressInterface != null ? getProgressInterface.getProgress() : 0;
    }

    public boolean setCaretPos(int caretPos) {
        // Collapses the selection to one point, e.g. caretPos 5 gives setSelection(5, 5); returns
        // false if no input connection exists yet.
        return mInputConnection != null ? mInputConnection.setSelection(caretPos, caretPos) : false;
    }

    @Override
    public void setResourceClient(XWalkResourceClient client) {
        super.setResourceClient(client);
        // A client that does not implement the interface leaves any earlier captured provider in
        // place.
        if (client instanceof GetProgressInterface) {
            getProgressInterface = (GetProgressInterface) client;
        }
    }

    public void renderToFile(String filename) {
        // The bitmap matches the view's current size and is filled by drawing the view onto its
        // canvas.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        super.draw(c);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            // PNG is lossless, so the quality value 100 has no effect; write errors are logged,
            // not thrown.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            QLog.e(TAG, "error rendering webview to file", e);
        } finally {
            // The stream is closed even after a failed compress; a failed close is only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    QLog.e(TAG, "error rendering webview to file", e);
                }
            }
        }
    }

    public void load(String url, String content) {
        // Leaves a breadcrumb with the URL in the crash log before the page starts loading.
        Crashlytics.log("Opened a webview for this url: " + url);
        super.load(url, content);
    }

    public void load(String url, String content, Map<String, String> headers) {
        Crashlytics.log("Opened a webview for this url: " + url);
        super.load(url, content, headers);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // A null connection is stored as null, so setCaretPos then returns false.
        if (ic != null && SDKVersionUtil.hasJellyBean()) {
            ic = new RichTextInputConnection(ic, true);
            mInputConnection = ic;
        } else {
            mInputConnection = ic;
        }
        return ic;
    }

    public static boolean buildDisabledXWalk() {
        return false;
    }

    public static boolean isXWalkUsedInApp(Context context) {
        return isXWalkUsedFor(context, true, true);
    }

    public static boolean isXWalkUsedFor(Context context, boolean isEditor, boolean isOverlay) {
        if (buildDisabledXWalk()) {
            return false;
        }

        // Overlays use Crosswalk whenever the flag is on; otherwise only editors can, and an
        // overlay without the flag falls through to false.
        if (isOverlay && QSettings.USE_CROSSWALK_FOR_MODALS.isEnabled()) {
            return true;
        } else if (isEditor) {
            // Before Lollipop the editor always uses Crosswalk.
            if (!SDKVersionUtil.hasLollipop()) {
                return true;
            } else {
                // XWalk is not used when the WebView major version is 53 or newer
                String webviewVersion = WebViewVersionUtil.INSTANCE.webViewVersion(context);
                // Only the part before the first period is read as the major version, e.g.
                // "52.0.2743" gives 52 and keeps Crosswalk, "53.0" gives 53 and returns false; a
                // version string with no period keeps Crosswalk.
                int periodIndex  = webviewVersion.indexOf('.');
                if (periodIndex != -1) {
                    String versionFront = webviewVersion.substring(0, periodIndex);
                    Integer versionParsed = Integer.parseInt(versionFront);
                    if (versionParsed >= 53)
                        return false;
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // super is skipped for both key-down and key-up of the back key, so the web view never
        // receives it and the caller sees the event as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Leave the back key unhandled here
            return false;
        }
        return super.dispatchKeyEvent(event);
    }
}
