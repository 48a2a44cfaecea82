package com.caldavia.android.model;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler whose store is the WebView's: cookies that native HTTP requests receive
 * are set in android.webkit.CookieManager, and requests send the cookies the WebView holds for
 * their URL. Native calls and pages thus share one login session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManagerProxy(CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
        this.webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // The status line comes under a null key.
            if (name == null || header.getValue() == null) {
                continue;
            }
            if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
            throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String cookie = webkitCookieManager.getCookie(uri.toString());
        if (cookie == null || cookie.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
