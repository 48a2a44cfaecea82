/*
 * Base JavaScript bridge for one QWebViewController: subclasses supply sendMessage, and every
 * callJs variant ends in the controller's callJsFromModule.
 */
package com.caldavia.android.model;

import com.caldavia.android.fragments.qwvf.QWebViewController;

public abstract class JSBridge {
    protected static final String TAG = "JSBridge";
    public static final String jsName = "QuoraAndroid";

    private QWebViewController webViewController;

    public JSBridge(QWebViewController webViewController) {
        this.webViewController = webViewController;
    }

    // Bridge methods
    public abstract void sendMessage(String message);
    public abstract void sendMessage(String message, String ArrayInfo, String strInfo);

    public void callJsFromModule(String module, String method, String... args) {
    	callJsFromModule(false, module, method, args);
    }
    
    public void callJsFromModule(boolean bypass, String module, String method, String... args) {
        webViewController.callJsFromModule(bypass, module, method, args);
    }

    public void callJs(String method, String... args) {
        // Plain method calls use an empty module name and no bypass.
        callJsFromModule("", method, args);
    }

    /**
     * Default behaviour that subclasses may override: an empty clipboard and no eval buffer.
     */
    public String getClipboardData() {
        return "";
    }

    public boolean usesEvalBuffer() {return false;}
}
