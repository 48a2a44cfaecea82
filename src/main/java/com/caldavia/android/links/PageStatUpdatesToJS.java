/*
 * Turns page-loading and readability events into JSON messages and sends each one to the page's
 * JavaScript through the web view controller. Every message carries the event name, the current
 * time in milliseconds and the URL, and adds a title or an error only when one is given.
 */
package com.caldavia.android.links;

import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.util.QJSONObject;

import org.json.JSONObject;

public class PageStatUpdatesToJS {
    protected static final String TAG = PageStatUpdatesToJS.class.getName();

    /**
     * All events share this one message name, and JavaScript tells them apart by the "event"
     * field.
     */
    private final String MESSAGE_NAME = "linkPageUpdate";

    private QWebViewController mWebviewController;

    /**
     * The constructor is package-private, and the controller is kept for the life of the object.
     */
    PageStatUpdatesToJS(QWebViewController wvc) {
        mWebviewController = wvc;
    }

    void canReadStart(String url) {
        createJSONMessage("canReadStart", url, null, null);
    }

    void canReadEnd(String url, String title) {
        createJSONMessage("canReadEnd", url, title, null);
    }

    void pageLoadStart(String url) {
        createJSONMessage("pageLoadStart", url, null, null);
    }

    void pageLoadFinish(String url, String title) {
        createJSONMessage("pageLoadFinish", url, title, null);
    }

    void pageLoadError(String url, String errorMsg) {
        createJSONMessage("pageLoadError", url, null, errorMsg);
    }

    /**
     * A null title or error is left out of the message instead of being sent as null. For example,
     * pageLoadError("u", "x") produces event, timestamp, url "u" and error "x", with no title.
     */
    private void createJSONMessage(String event, String url, String title, String error) {
        QJSONObject msg = new QJSONObject();
        msg.put("event", event);
        msg.put("timestamp", System.currentTimeMillis()); // timestamp the event
        msg.put("url", url);
        if (title != null) msg.put("title", title);
        if (error != null) msg.put("error", error);

        sendMessageToJavaScript(msg);
    }

    private void sendMessageToJavaScript(JSONObject msg) {
        mWebviewController.sendMessageToJavaScript(MESSAGE_NAME, msg);
    }
}
