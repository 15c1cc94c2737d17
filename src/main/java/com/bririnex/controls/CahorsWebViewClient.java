/*
 * Stops the WebView from loading any URL it navigates to by reporting every load as already
 * handled.
 */
package com.bririnex.controls;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CahorsWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

}
