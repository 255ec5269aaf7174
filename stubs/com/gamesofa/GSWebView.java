/*
 * Stand-in for the publisher SDK's in-game web overlay: a FrameLayout on the game activity that
 * holds a WebView. A page's command string (JavaScript interface "GSWebView", sendString) goes
 * to the listener's sendString, and the back key to its onKeyDownSwallowKeyNO.
 */
package com.gamesofa;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GSWebView extends FrameLayout {
    private final GSWebViewBase.IGSWebViewListener mListener;
    private final WebView mWebView;

    public GSWebView(GSWebViewBase.IGSWebViewListener listener) {
        super(GSGameInstance.getSharedInstance().getActivity());
        mListener = listener;
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "GSWebView");
        addView(mWebView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mListener.onKeyDownSwallowKeyNO();
        }
        return true;
    }

    @JavascriptInterface
    public void sendString(String command) {
        mListener.sendString(command);
    }

    /** An invisible text view that keeps a focus target for menus and the soft keyboard. */
    public void addMenuDummyTextView() {
        TextView dummy = new TextView(getContext());
        dummy.setVisibility(View.INVISIBLE);
        addView(dummy, 0, new LayoutParams(1, 1));
    }

    public void onDestroy() {
        removeView(mWebView);
        mWebView.destroy();
    }
}
