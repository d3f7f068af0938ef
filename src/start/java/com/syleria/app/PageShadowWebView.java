package com.syleria.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric keeps only the last script a WebView evaluates: this shadow hands every one to the page. */
@Implements(WebView.class)
public class PageShadowWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The base shadow still records the script, so Robolectric's own last-script lookup keeps
        // working next to the page.
        super.evaluateJavascript(script, callback);
        WebPage.onScript(script, callback);
    }
}
