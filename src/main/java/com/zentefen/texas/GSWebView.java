package com.zentefen.texas;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The shop's web view. While the swallow flag is on, it swallows the back key; while it is off (a
 * popup is open), the back key asks GameInstance's handler to close the popup.
 */
public class GSWebView extends WebView
{
    private boolean mSwallowKey = true;

    public GSWebView(Context context)
    {
        super(context);
    }

    public void setSwallowKey(boolean swallowKey)
    {
        mSwallowKey = swallowKey;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (!mSwallowKey && event.getAction() == KeyEvent.ACTION_DOWN) {
            GameInstance.getSharedInstance().getHandler().obtainMessage(
                    GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();
        }
        return true;
    }
}
