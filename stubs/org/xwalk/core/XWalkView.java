// Stand-in for Crosswalk's XWalkView (org.xwalk:xwalk_core_library, never on Maven Central), for the first
// generation's view/QXWebView. A renderer: a plain view that holds what it is given (the page's url and
// content, its headers, the user agent, the JavaScript interfaces, the resource client and the paint
// listener) and renders nothing; it runs no script and tells its clients of no load.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private String url;
    private String content;
    private Map<String, String> headers;
    private String userAgent;
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private XWalkPaintListener paintListener;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        load(url, content, null);
    }

    public void load(String url, String content, Map<String, String> headers) {
        this.url = url;
        this.content = content;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return url;
    }

    public String getTitle() {
        return null;
    }

    public int getContentHeight() {
        return 0;
    }

    public int getNativeScrollY() {
        return getScrollY();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setPaintListener(XWalkPaintListener listener) {
        paintListener = listener;
    }

    /** Lets go of what it holds: the page, its interfaces and clients. */
    public void destroyCore() {
        url = null;
        content = null;
        headers = null;
        javascriptInterfaces.clear();
        resourceClient = null;
        paintListener = null;
    }
}
