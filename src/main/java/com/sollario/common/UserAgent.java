/*
 * Wraps a WebView and reports the user agent string its settings hold.
 */
package com.sollario.common;

import android.webkit.WebView;

public class UserAgent {
    private final WebView mWebView;

    public UserAgent(WebView aWebView) {
        mWebView = aWebView;
    }

    public String getFinalUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }
}
