/*
 * Stand-in for the publisher SDK's popup: a WebView with a close control above it. The close
 * control calls the listener given with the page.
 */
package com.gamesofa;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The close button is added after the WebView, so it is drawn over the WebView's top end corner.
 * Either setter replaces the button's click listener.
 */
public class GSWebViewPopupLayout extends FrameLayout {
    private final WebView mWebView;
    private final Button mCloseButton;

    public GSWebViewPopupLayout(Context context) {
        super(context);
        mWebView = new WebView(context);
        addView(mWebView);
        mCloseButton = new Button(context);
        mCloseButton.setText("X");
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closeListener) {
        transport.setWebView(mWebView);
        mCloseButton.setOnClickListener(closeListener);
    }

    public void setWebViewURL(String url, View.OnClickListener closeListener) {
        mWebView.loadUrl(url);
        mCloseButton.setOnClickListener(closeListener);
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }
}
