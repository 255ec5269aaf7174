/*
 * Hosts the in-game shop as a hidden RelativeLayout around a GSWebView and links three parties:
 * native game code (through the GSPurchaseLayoutWrapper and GSPurchaseNative interfaces), shop
 * pages (through a JavaScript bridge), and billing (through the PurchaseIabHelper singleton). Page
 * commands arrive on a WebView background thread and are posted as ZenteFenMessages to the
 * GameInstance handler; handleMessage then acts on them and sends notifications back to native
 * code on the GL thread. The success and fail callback URLs are shared state:
 * startPurchaseFromNative or the android_payment command sets them, and a later billing result
 * reads them. setWebViewMargins creates the WebView, so it must run before loadURL or
 * openTeachWebView.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gamesofa.GSAccount;
import com.gamesofa.GSDeviceInfo;
import com.gamesofa.GSGameInstance;
import com.gamesofa.GSGamesofaSDK;
import com.gamesofa.GSNativeMethod;
import com.gamesofa.GSPurchaseLayoutWrapper;
import com.gamesofa.GSPurchaseNative;
import com.gamesofa.GSWebViewPopupLayout;
import com.gamesofa.android.luxytexasholdem.R;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout
        implements DialogInterface.OnCancelListener,
        GSPurchaseLayoutWrapper.Interface,
        GSPurchaseNative.Interface {

    private static final String TAG = "PurchaseActivity2";
    /**
     * debug switch
     */
    private static final boolean DEBUG_LOG_OF_PURCHASE = false;

    /**
     * WebView for shopping
     */
    private GSWebView mWebView = null;

    /**
     * a button for hiding shop UI
     */
    private Button mCloseButton = null;

    /**
     * Popup that onCreateWindow opens for a page's window.open request; closePopupWebView removes
     * it only when no teach popup is open.
     */
    private GSWebViewPopupLayout mWebViewPopupLayout;
    /**
     * Help-page popup from openTeachWebView; closePopupWebView removes this one before the window
     * popup.
     */
    private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
    /**
     * Popup padding in pixels for 40dp; popups use it for left and right and half of it for top
     * and bottom.
     */
    private int mWebViewPopupPadding;

    /**
     * Cancelable loading dialog; cancelling it only closes it, because onCancel is empty.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shared builder for every alert in this class; alerts cannot be cancelled, so each one gets
     * an OK button.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    private Context mContext;

    /**
     * Set by loadURL and cleared after the next fully loaded page, so saved purchase data is
     * replayed once per loadURL.
     */
    private boolean mIsFirstInWeb = false;
    /**
     * Success report URL for the current purchase; an empty value means no success request is
     * sent.
     */
    private String mGoogleBillingSuccessCallback = "";
    /**
     * Fail report URL; an empty value means no fail request is sent.
     */
    private String mGoogleBillingFailCallback = "";
    private String mGoogleBillingNotifyCallback;
    /**
     * Only the first loadURL call may pass an empty path; later empty paths are ignored.
     */
    private boolean mIsFirstWebLoad = true;
    /**
     * Static, and set in initialize to the most recently built instance; every child add and
     * remove, plus the chrome client's visibility check, goes through it.
     */
    private static RelativeLayout mContentView;


    public PurchaseLayout(Context context) {
        super(context);
        initialize(context);
    }

    public PurchaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflates the layout into this view, works out the popup padding, builds the dialogs and
     * starts hidden; it creates no WebView, which setWebViewMargins makes later.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gamesofa_cocos2d_web_layout, this);

        mContext = context;

        mContentView = this;

        // For example, on a display with density 2.0 this is 80px, so popups get 80px sides and
        // 40px top and bottom.
        mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40,
                getResources().getDisplayMetrics());

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
        mProgressDialog.setOnCancelListener(this);
        mAlertDialogBuilder = new AlertDialog.Builder(context);
        mAlertDialogBuilder.setCancelable(false);

        // The shop stays hidden until native code calls setIsVisible with zero or less.
        setVisibility(View.GONE);

    }

    /**
     * A positive value hides the shop; zero or a negative value shows it.
     */
    @Override
    public void setIsVisible(int condition) {
        if (condition > 0) {
            setVisibility(View.GONE);
            // Hides the soft keyboard of the focused view so it does not stay open over the game
            // after the shop closes.
            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Activity act = GSGameInstance.getSharedInstance().getActivity();
                    if (act.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                                0);
                    }
                }
            });
            // Gives focus back to the game's GL surface so input returns to the game.
            GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public boolean getIsVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Creates the close button once; later calls do nothing until removeCloseButton clears it, and
     * clicks are passed to native code.
     */
    @Override
    public void addCloseButton() {
        if (mCloseButton == null) {
            mCloseButton = new Button(mContext);
            mCloseButton.setText(" Ｘ ");
            // Drawable alpha runs from 0 to 255, so 100 makes the button background partly
            // see-through.
            mCloseButton.getBackground().setAlpha(100);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GSPurchaseLayoutWrapper.closeButtonClicked();
                }
            });
            mContentView.addView(mCloseButton);

            // 設定位置
            if (mWebView != null) {
                // Puts the button at the top right, level with the WebView's top margin; if there
                // is no WebView yet, setWebViewMargins places it later.
                RelativeLayout.LayoutParams webParams =
                        (RelativeLayout.LayoutParams) mWebView.getLayoutParams();

                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.topMargin = webParams.topMargin;

                mCloseButton.setLayoutParams(params);
            }
        }
    }

    @Override
    public void removeCloseButton() {
        // Setting the field back to null lets a later addCloseButton build a new button.
        if (mCloseButton != null) {
            mContentView.removeView(mCloseButton);
            mCloseButton = null;
        }
    }

    private static void Log(int level, String msg) {
    }

    /***
     * on resume
     */
    public void onResume() {
        // Resumes the teach popup and then the main WebView through a reflected WebView.onResume;
        // any failure, including a missing WebView, is caught and ignored.
        try {

            if (mTeachWebViewPopupLayout != null) {
                mTeachWebViewPopupLayout.onResume();
            }

            @SuppressWarnings("rawtypes")
            Class webViewClass = Class.forName("android.webkit.WebView");
            @SuppressWarnings("unchecked")
            Method onResume = webViewClass.getMethod("onResume");
            onResume.invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
            // Do nothing
        }

        // While the shop is hidden and no purchase waits to be consumed, asks the billing helper
        // to check for older purchases.
        if (!getIsVisible() &&
                PurchaseIabHelper.getInstance(mContext).getNotConsumePurchaseOrderListSize() == 0) {
            PurchaseIabHelper.getInstance(mContext).checkOldPurchase();
        }
    }

    public void onPause() {
        // Does the reverse of onResume, pausing the teach popup and the main WebView by reflection
        // and ignoring any exception.
        try {

            if (mTeachWebViewPopupLayout != null) {
                mTeachWebViewPopupLayout.onPause();
            }

            @SuppressWarnings("rawtypes")
            Class webViewClass = Class.forName("android.webkit.WebView");
            @SuppressWarnings("unchecked")
            Method onPause = webViewClass.getMethod("onPause");
            onPause.invoke(mWebView, (Object[]) null);

        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Releases the billing helper; the WebView itself is destroyed in onDetachedFromWindow, not
     * here.
     */
    public void onDestroy() {
        PurchaseIabHelper.getInstance(mContext).release();
    }

    /**
     * Destroys the main WebView when this layout leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    /**
     * Turns the install source reported by GSDeviceInfo into a code string; the first flag is
     * checked before the Play Store flag, so it wins when both are set.
     */
    private String getIsAPKEnc() {
        if (GSDeviceInfo.getEncIsDownloadFormGamesofa()) {
            return "7168";
        } else if (GSDeviceInfo.getIsDownloadFromGooglePlay()) {
            return "1";
        } else {
            return "2";
        }
    }

    /**
     * Cancelling the progress dialog needs no extra work, so this listener does nothing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * query sku product detail by queryInventoryAsync
     *
     * @param skuList product id array or sku array
     */
    @Override
    public void queryProductDetail(String[] skuList) {
        // Wraps the array as a list and passes it to the helper's SKU detail request.
        PurchaseIabHelper.getInstance(mContext).requestSku(Arrays.asList(skuList));
    }

    @Override
    public void consumeProduct(String productKey) {
        PurchaseIabHelper.getInstance(mContext).consumeItem(productKey);
    }

    /**
     * Carries the android_payment fields from the JavaScript thread to handleMessage as the
     * message object.
     */
    private static final class AndroidPaymentParam {
        public String mSuccessUrl;
        public String mFailUrl;
        public String mProductId;
        public String mPayload;
        public String mNotifyUrl;

        public AndroidPaymentParam(String successUrl,
                                   String failUrl,
                                   String productId,
                                   String payload,
                                   String notifyUrl) {
            mSuccessUrl = successUrl;
            mFailUrl = failUrl;
            mProductId = productId;
            mPayload = payload;
            mNotifyUrl = notifyUrl;
        }
    }

    /**
     * start purchase from cpp
     *
     * @param params android payment Json String Array
     */
    @Override
    public void startPurchaseFromNative(String params) {

        // Accepts either a JSON array or a JSON object and always ends with buyItem, passing empty
        // strings if neither form could be read.
        String productId = "";
        String payload = "";
        // Clearing the callbacks here keeps a previous purchase's URLs from being used for this
        // one.
        mGoogleBillingSuccessCallback = "";
        mGoogleBillingFailCallback = "";
        int jsonType = -1;
        try {
            // Array form: index 0 is ignored, 1 is the product id and 2 is the payload; 3 and 4
            // are optional callbacks. For example, ["x","sku1","p"] buys sku1 with payload p and
            // no callbacks.
            JSONArray paramArray = new JSONArray(params);
            productId = paramArray.getString(1);
            payload = paramArray.getString(2);

            jsonType = 1;

            if (paramArray.length() > 3) {

                mGoogleBillingSuccessCallback = paramArray.getString(3);

            }

            if (paramArray.length() > 4) {

                mGoogleBillingFailCallback = paramArray.getString(4);

            }
        } catch (JSONException e) {
            // Any array read failure goes on to the object form; values already read from the
            // array stay in place.
            jsonType = 0;
        }

        // not a JSON array, try a JSON object
        if (jsonType == 0) {
            // Keys are read in order, so a missing key stops the reading there, e.g. no ret_url
            // leaves both callbacks empty but keeps productId and payload.
            try {
                JSONObject paramJson = new JSONObject(params);
                productId = paramJson.getString("productId");
                payload = paramJson.getString("payload");
                mGoogleBillingSuccessCallback = paramJson.getString("ret_url");
                mGoogleBillingFailCallback = paramJson.getString("fail_url");
            } catch (JSONException e) {
            }
        }

        PurchaseIabHelper.getInstance(mContext).buyItem(productId, payload);
    }

    /**
     * on shop modal dialog message notification
     *
     * @param msg message
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    public boolean handleMessage(Message msg) {
        // Maps msg.what to a ZenteFenMessages value and dispatches on it; every path returns true.
        GameInstance.ZenteFenMessages messageId = GameInstance.ZenteFenMessages.valueOf(msg.what);

        switch (messageId) {

            // dismiss/show purchase progress dialog
            case PURCHASE_PROGRESS_SHOW:
                // arg1 of 0 dismisses the dialog and any other value shows it.
                if (msg.arg1 == 0) {
                    mProgressDialog.dismiss();
                } else {
                    mProgressDialog.show();
                }
                break;

            // Starts billing setup and returns at once.
            case PURCHASE_GOOGLE_IAB_SETUP:
                PurchaseIabHelper.getInstance(mContext).setup();
                return true;

            // The money snapshot is recorded before both the failure and the success branch.
            case PURCHASE_GOOGLE_IAB_RESULT:
                GSGamesofaSDK.recordCurrentMoneyBeforePurchase();
            {
                // arg1 of 0 means failure, with a String message in obj; any other value takes the
                // success branch, which casts obj to ZenteFenPurchase.
                if (msg.arg1 == 0) {
                    // Failure

                    String failMessage = (String) msg.obj;

                    // Stays empty when there is no fail callback; the second send below reuses it
                    // only under the same condition.
                    String httpURL = "";
                    if (mGoogleBillingFailCallback.length() > 0) {

                        httpURL = String.format(Locale.ENGLISH,
                                "%ssuccess=0&msg=%s&rnd=%d",
                                mGoogleBillingFailCallback,
                                URLEncoder.encode(failMessage),
                                GameRandom.getIntRandomZeroTo(50000));

                        // This request ignores its reply; the request below sends the same URL
                        // again and acts on its reply.
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(8000);
                        client.get(httpURL, new AsyncHttpResponseHandler() {
                        });
                    }

                    // The OK button has no callback message, so pressing it only closes the alert.
                    AlertDialog addDialog = mAlertDialogBuilder.create();
                    addDialog.setMessage(failMessage);
                    addDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    addDialog.show();

                    if (mGoogleBillingFailCallback.length() > 0) {

                        Log(Log.DEBUG, "Purchase Sending Fail URL:: mGoogleBillingFailCallback = " + mGoogleBillingFailCallback);

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(8000);
                        client.get(httpURL, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(final String response) {
                                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log(Log.DEBUG, "Purchase fail URL has sent, sending retrieve_payment to server");
                                        // Only after the fail URL gets a successful reply does the
                                        // game ask the server, on the GL thread, to retrieve
                                        // payments.
                                        GSGamesofaSDK.sendRetrievePaymentSocket();
                                    }
                                });

                            }
                        });
                    }
                } else {
                    // Success
                    if (mGoogleBillingSuccessCallback.length() > 0) {

                        // The success report is sent only when a success callback was set.
                        ZenteFenPurchase googlePurchase = (ZenteFenPurchase) msg.obj;

                        String jsonResult = googlePurchase.getOriginalJson();
                        String signature = googlePurchase.getSignature();
                        // Gives "<payload tail>?signedData=...&signature=..."; if it returns null,
                        // the text "null" ends up in the URL.
                        String jsonList = generateGooglePurchaseData(jsonResult, signature);

                        String httpURL =
                                String.format(Locale.ENGLISH,
                                        "%s?%s&PSKEY=%s&rnd=%d&token=%s",
                                        mGoogleBillingSuccessCallback,
                                        jsonList,
                                        GSAccount.getSessionKey(),
                                        GameRandom.getIntRandomZeroTo(50000),
                                        googlePurchase.getToken());

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(8000);
                        client.get(httpURL, new AsyncHttpResponseHandler() {
                        });
                    }
                }
            }
            break;


            // Started by the page's android_payment command; it stores all three callbacks before
            // buying, so the result branch finds them.
            case PURCHASE_GOOGLE_IAB_START: {
                AndroidPaymentParam param = (AndroidPaymentParam) msg.obj;
                mGoogleBillingSuccessCallback = param.mSuccessUrl;
                mGoogleBillingFailCallback = param.mFailUrl;
                mGoogleBillingNotifyCallback = param.mNotifyUrl;
                PurchaseIabHelper.getInstance(mContext).buyItem(param.mProductId, param.mPayload);
            }
            break;

            // The purchase object comes from the consume_purchase command and holds only the SKU
            // and token.
            case PURCHASE_GOOGLE_IAB_CONSUME:
                PurchaseIabHelper.getInstance(mContext).consumeItem((ZenteFenPurchase) msg.obj);
                break;

            // arg1 is the finish_bill success value; both branches tell native code to remove the
            // shop WebView, and the failure branch also shows the reason from obj.
            case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
                if (msg.arg1 == 1) { // success
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
                            GSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
                        }
                    });

                } else {
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
                        }
                    });

                    AlertDialog addDialog = mAlertDialogBuilder.create();
                    addDialog.setMessage((String) msg.obj);
                    addDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    addDialog.show();
                }
                break;

            // The URL already carries PSKEY and rand, added by the JavaScript interface.
            case PURCHASE_JSCMD_BROWSER:
                mWebView.loadUrl((String) msg.obj);
                break;

            // The SMS compose intent is built by the smsapp command; if no app can handle it, a
            // localized alert is shown.
            case PURCHASE_JSCMD_SMSAPP:
                try {
                    getContext().startActivity((Intent) msg.obj);
                } catch (ActivityNotFoundException e) {
                    // sms intent not support
                    AlertDialog addDialog = mAlertDialogBuilder.create();
                    addDialog.setMessage(getContext().getString(R.string.zentefen_purchase_sms_not_support));
                    addDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    addDialog.show();
                }
                break;

            // Clears the saved purchase data that onProgressChanged replays after a page load.
            case PURCHASE_JSCMD_DEL_PURCHASE:
                GameInstance.getSharedInstance().savePurchaseData(null);
                break;

            // Tells native code, on the GL thread, to go to quick play.
            case PURCHASE_JSCMD_GO_PLAY:
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessage("NotifyPurchaseGoQucikPlay");
                    }
                });
                break;

            // obj is the trimmed gmoney text; "1500" posts NotifyPurchaseRecord and feeds
            // "set_tmoney 1500" to the native socket parser, while text that is not a number only
            // sends a debug log.
            case PURCHASE_JSCMD_SET_MONEY:
                try {
                    final long tmoney = Long.parseLong((String) msg.obj);
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSNativeMethod.postNotificationMessage("NotifyPurchaseRecord");
                            GSNativeMethod.receiveSocketString("set_tmoney " + String.valueOf(tmoney));
                        }
                    });
                } catch (java.lang.NumberFormatException e) {
                    DebugLog.sendDebugLog(GameInstance.getSharedInstance().getPackageName(),
                            GameInstance.getSharedInstance().getVersionName(),
                            String.format("got numberformatexception in setmoney = %s", msg.obj));
                }

                break;

            // Closes at most one popup layer, as closePopupWebView does.
            case PURCHASE_CLOSE_POPWINDOW:
                closePopupWebView();
                break;

            // Other ids, such as the request_drt message, are accepted with no action.
            default:
                break;
        }

        // Returning true marks the message as handled.
        return true;
    }

    /**
     * create new WebView
     */
    private void recreateWebView() {

        // Removes the old WebView from the layout before destroying it, so the layout holds no
        // destroyed child.
        if (mWebView != null) {
            mContentView.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        // The new WebView is added with RelativeLayout's default params, which setWebViewMargins
        // later casts to RelativeLayout.LayoutParams.
        mWebView = new GSWebView(mContext);
        mContentView.addView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Support for multiple windows lets window.open calls reach onCreateWindow, which shows
        // them as a popup.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new PurchaseWebViewClient());
        mWebView.setWebChromeClient(new PurchaseWebChromeClient());
        // Pages reach the bridge as window.zentefen.runOnAndroidJavaScript(json).
        mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");
        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);

        // Takes focus so the page gets key and text input.
        mWebView.requestFocus(View.FOCUS_DOWN);
        // take focus back on touch
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            // On each press or release the WebView takes focus back if it lost it; returning false
            // lets the WebView handle the touch as usual.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        // close button z order
        if (mCloseButton != null) {
            // The close button was added before the new WebView, so it is brought back above it.
            mCloseButton.bringToFront();
        }

    }

    /**
     * close popup WebView
     */
    private boolean closePopupWebView() {

        // Closes one layer per call: the teach popup first, otherwise the window popup, and
        // returns false when neither is open.
        boolean returnValue = true;

        if (mTeachWebViewPopupLayout != null) {

            mContentView.removeView(mTeachWebViewPopupLayout);
            mTeachWebViewPopupLayout = null;

            // With both popups open, the first call removes the teach popup but leaves key
            // swallowing off because the window popup is still shown; the second call turns it
            // back on.
            if (mWebViewPopupLayout == null)
                mWebView.setSwallowKey(true);

        } else if (mWebViewPopupLayout != null) {

            mContentView.removeView(mWebViewPopupLayout);
            mWebViewPopupLayout = null;

            // No popup remains, so the main WebView swallows keys again.
            mWebView.setSwallowKey(true);

        } else {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * set WebView {@code mWebView} margins
     */
    @Override
    public void setWebViewMargins(float left, float top, float right, float bottom) {

        // The WebView is created lazily here; loadURL and openTeachWebView use it directly, so
        // this must run first.
        if (mWebView == null) {
            recreateWebView();
        }

        RelativeLayout.LayoutParams webParams =
                (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        // The float values are cut to whole pixels, so 10.9 becomes 10.
        webParams.setMargins((int) left, (int) top, (int) right, (int) bottom);
        mWebView.setLayoutParams(webParams);

        // reset the button close position
        if (mCloseButton != null) {
            // reset the position

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Keeps the close button at the top right, level with the new top margin.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.topMargin = (int) top;

            mCloseButton.setLayoutParams(params);
        }

        // A layout change closes only the top popup layer, not both.
        closePopupWebView();
    }

    /**
     * web view load url
     */
    @Override
    public void loadURL(String path) {

        // after the first load, ignore empty urls
        if (!mIsFirstWebLoad && path.length() == 0) {
            return;
        }

        // Marks that the first load has happened and that the next fully loaded page should replay
        // saved purchase data, then clears the view and loads the path.
        mIsFirstWebLoad = false;
        mIsFirstInWeb = true;

        mWebView.requestFocus(View.FOCUS_DOWN);

        // The main page swallows keys while no popup is shown; the popup paths turn this off.
        mWebView.setSwallowKey(true);
        mWebView.clearView();
        mWebView.loadUrl(path);
    }

    /**
     * This method and webviewGoHome are empty here, so native calls to them have no effect.
     */
    @Override
    public void loadPurchaseHomePageByQueryString(String queryString) {
    }

    @Override
    public void webviewGoHome() {
    }

    /**
     * Builds the help popup each time it is called: an open one is closed first, so the URL gets a
     * fresh session key and random value.
     */
    @Override
    public void openTeachWebView() {

        // closePopupWebView always removes the teach popup first, so after this call the field is
        // null and the block below runs.
        if (mTeachWebViewPopupLayout != null) {
            closePopupWebView();
        }

        if (mTeachWebViewPopupLayout == null) {

            // Uses the main WebView's context, so the WebView must already exist.
            mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
            mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding,
                    mWebViewPopupPadding / 2,
                    mWebViewPopupPadding,
                    mWebViewPopupPadding / 2);
            String gSessionKey = GSAccount.getSessionKey();
            // Here only the Play Store flag is checked: "1" for a Play Store install and "2"
            // otherwise.
            String gDownloadFromGoogle = GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
            // Gives a URL such as
            // ".../help_index.php?game=3&PSKEY=k&bundleID=pkg&version=1.0&deviceName=d&rand=42&machineid=u&isApk=1".
            String teachUrl = String.format(Locale.ENGLISH,
                    "%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s&isApk=%s",
                    "http://help.example/app/bill_explanation/help_index.php",
                    GameActivity.GAME_VERSION2,
                    gSessionKey,
                    getContext().getPackageName(),
                    GameInstance.getSharedInstance().getVersionName(),
                    GameInstance.DEVICE_STRING,
                    GameRandom.getIntRandomZeroTo(50000),
                    GameInstance.getSharedInstance().getDeviceUUID(),
                    gDownloadFromGoogle);

            // The popup's close control calls closePopupWebView, which removes this teach layer
            // first.
            mTeachWebViewPopupLayout.setWebViewURL(teachUrl,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closePopupWebView();
                        }
                    });

            // Fills the whole layout on top of the shop page.
            mContentView.addView(mTeachWebViewPopupLayout,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

            // Key swallowing is turned off while the popup is shown; closePopupWebView turns it
            // back on once no popup is left.
            mWebView.setSwallowKey(false);

        }
    }

    /**
     * custom web chrome client
     */
    private final class PurchaseWebChromeClient extends WebChromeClient {

        /**
         * Drives the loading dialog from page progress and, after the first page has fully loaded,
         * replays saved purchase data.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // While the shop is hidden the dialog is never shown, and any open one is dismissed.
            if (mContentView != null && mContentView.getVisibility() == View.GONE) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                return;
            }

            // Progress 100 means the page has finished loading; any lower value shows the dialog.
            if (newProgress == 100) {
                Handler lHandler = GameInstance.getSharedInstance().getHandler();
                Message msg = lHandler.obtainMessage(
                        GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(),
                        0,
                        0);

                // Besides the direct dismiss below, queues another dismiss through handleMessage
                // 500 ms later, so a show sent in between is also closed.
                lHandler.sendMessageDelayed(msg, 500);

                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Runs once per loadURL: stored purchase data is posted as a billing result with
                // arg1 of 1 and a String object, then the flag is cleared.
                if (mIsFirstInWeb) {
                    String purchaseResult = GameInstance.getSharedInstance().loadPurchaseData();
                    if (purchaseResult != null) {
                        GameInstance.getSharedInstance().getHandler().obtainMessage(
                                GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(),
                                1,
                                0,
                                purchaseResult).sendToTarget();

                    }
                    mIsFirstInWeb = false;
                }
            } else {
                // Shows the dialog only if it is not already showing, since progress events come
                // repeatedly.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }

        /**
         * Window close requests from popups are ignored; popups close only through
         * closePopupWebView.
         */
        @Override
        public void onCloseWindow(WebView window) {
        }

        /**
         * Handles window.open by placing the new window in a popup layer; returning true tells the
         * WebView the request was accepted.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // Closes one existing layer first; this is the window popup only when no teach popup
            // is open.
            closePopupWebView();
            mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
            mWebViewPopupLayout.setPadding(mWebViewPopupPadding,
                    mWebViewPopupPadding / 2,
                    mWebViewPopupPadding,
                    mWebViewPopupPadding / 2);

            // Binds the popup's WebView to the transport and makes its close control call
            // closePopupWebView.
            mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePopupWebView();
                        }
                    });
            mContentView.addView(mWebViewPopupLayout,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            // The WebView must already be set on the transport before the message is sent, so this
            // comes after setWebViewTransport.
            resultMsg.sendToTarget();

            // The popup now gets keys, so the main WebView stops swallowing them.
            mWebView.setSwallowKey(false);

            return true;
        }
    }

    /**
     * web view client
     */
    private final class PurchaseWebViewClient extends WebViewClient {

        /**
         * Handles URLs itself, returning true, for the app package prefix, one custom scheme,
         * mailto, sms and tel; it returns false for all other URLs so the WebView loads them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For example, "<package>://open/cb/done.php?x=1" has segments [cb, done.php];
            // dropping the first gives "done.php", and the query string is lost.
            if (url.startsWith(getContext().getPackageName())) {
                Uri uri = Uri.parse(url);

                if (uri != null) {
                    List<String> segments = uri.getPathSegments();

                    StringBuilder callback = new StringBuilder();

                    // Segments after the first are joined with no separator, so [a, b, c] gives
                    // "bc".
                    for (int i = 1; i < segments.size(); i++) {
                        callback.append(segments.get(i));
                    }

                    String callbackURL = String.format(Locale.ENGLISH,
                            "http://www.game.example/%s&PSKEY=%s&rand=%d",
                            callback.toString(),
                            GSAccount.getSessionKey(),
                            GameRandom.getIntRandomZeroTo(50000));

                    Log(Log.DEBUG, "callback = " + callbackURL);

                    mWebView.loadUrl(callbackURL);
                }

                return true;
            } else if (url.startsWith("gojek://")) {
                // Opens this custom scheme in an outside app as a new, single-top task; if that
                // fails, only a generic "error" alert is shown.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);


                    getContext().startActivity(intent);
                } catch (Exception e) {
                    AlertDialog addDialog = mAlertDialogBuilder.create();
                    addDialog.setMessage("error");
                    addDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
                    addDialog.show();
                }

                return true;
            } else if (url.startsWith("mailto:")) {
                // mailto, sms and tel links go to outside apps; failures are ignored, and
                // returning true stops the WebView from trying to load them.
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                } catch (Exception e) {

                }

                return true;
            } else if (url.startsWith("sms:")) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                    getContext().startActivity(intent);
                } catch (Exception e) {

                }
                return true;
            } else if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
                    getContext().startActivity(intent);
                } catch (Exception e) {

                }
                return true;
            } else {
                // Ordinary http and https links load inside the shop WebView.
                return false;
            }
        }
    }

    /**
     * Get purchase data
     *
     * @param signedData signedData
     * @param signature  signature
     * @return for player check the purchase result
     */
    private static String generateGooglePurchaseData(String signedData, String signature) {

        // Reads orders[0].developerPayload from the signed data; it returns null when the JSON
        // cannot be parsed, there are no orders, or the payload is missing.
        String developerPayload = null;
        try {
            JSONObject jsonObject = new JSONObject(signedData);

            // optJSONArray returns null instead of throwing when "orders" is missing or is not an
            // array.
            JSONArray array = jsonObject.optJSONArray("orders");

            if (array != null && array.length() > 0) {
                JSONObject itemSigned = array.optJSONObject(0);
                if (itemSigned != null) {
                    // The null default means a missing developerPayload ends in a null result
                    // instead of an empty string.
                    developerPayload = itemSigned.optString("developerPayload", null);

                    if (developerPayload != null) {
                        // keep only the part after the first 'G'
                        int index = developerPayload.indexOf('G');
                        // With no 'G' the whole payload is kept; for "12G34" the result starts
                        // with "34", and a payload ending in 'G' gives an empty string.
                        if (index >= 0) {
                            try {
                                developerPayload = developerPayload.substring(index + 1);
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }

                        // signedData and signature are URL-encoded, so they can sit inside the
                        // success callback's query string.
                        return String.format("%s?signedData=%s&signature=%s", developerPayload, URLEncoder.encode(signedData), URLEncoder.encode(signature));
                    }
                }
            }
        } catch (JSONException e) {

        }

        return null;
    }

    /**
     * Static nested class, so it holds no reference to the layout; it reaches the game only
     * through the GameInstance singleton.
     */
    private static final class GSPurchaseJSInterface {
        /*
         *
         * @param params  JS data
         */
        @JavascriptInterface
        public void runOnAndroidJavaScript(String params) {
            // Called from page JavaScript on a WebView background thread, so it touches no views
            // and posts each command to the GameInstance handler; invalid JSON or a missing
            // required key drops the whole command.
            try {
                JSONObject jsonObject = new JSONObject(params);

                String cmd = jsonObject.getString("cmd");

                if (cmd.equals("browser")) {

                    String url = jsonObject.getString("url");
                    url = String.format(Locale.ENGLISH,
                            "%s&PSKEY=%s&rand=%d",
                            url,
                            GSAccount.getSessionKey(),
                            GameRandom.getIntRandomZeroTo(50000));

                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_BROWSER.ordinal(),
                            url).sendToTarget();

                } else if (cmd.equals("set_gmoney")) {
                    // The trimmed text is passed on, and it is parsed as a number only in
                    // handleMessage.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(),
                            jsonObject.getString("gmoney").trim()).sendToTarget();
                } else if (cmd.equals("smsapp")) {

                    // Builds an smsto intent with the body in extras; it is started by
                    // handleMessage, which shows an alert if no app can send SMS.
                    String body = jsonObject.getString("body");
                    String phone = jsonObject.getString("phone");

                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", phone)));
                    intent.putExtra("sms_body", body)
                            .putExtra("compose_mode", true);

                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(),
                            intent)
                            .sendToTarget();
                } else if (cmd.equals("android_payment")) {
                    // android_payment
                    String retUrl = jsonObject.getString("ret_url");
                    // All five keys are required; if any one is missing, no payment starts.
                    String failUrl = jsonObject.getString("fail_url");
                    String productId = jsonObject.getString("productId");
                    String payload = jsonObject.getString("payload");
                    String notifyUrl = jsonObject.getString("notify_url");

                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_START.ordinal(),
                            new AndroidPaymentParam(retUrl,
                                    failUrl,
                                    productId,
                                    payload,
                                    notifyUrl)).sendToTarget();

                } else if (cmd.equals("del_purchase")) {
                    // Asks handleMessage to clear the saved purchase data.
                    GameInstance.getSharedInstance().getHandler().sendEmptyMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
                } else if (cmd.equals("consume_purchase")) {
                    // Builds a purchase that holds only the SKU and token, which is all the
                    // consume request uses from this command.
                    Log(Log.ERROR, "consume_purchase");
                    String token = jsonObject.getString("token");
                    String itemId = jsonObject.getString("productId");

                    ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
                    purchase.setSku(itemId);
                    purchase.setToken(token);

                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(),
                            purchase).sendToTarget();
                } else if (cmd.equals("finish_bill")) {

                    // A success value other than 1 needs a reason; 1 makes send_back optional, and
                    // a non-empty value such as "abc" sends "finish_bill [abc]" to the server on
                    // the GL thread.
                    int success = jsonObject.getInt("success");

                    String sendBack = "";

                    if (success != 1) {

                        sendBack = jsonObject.getString("reason");

                    } else {

                        try {
                            sendBack = jsonObject.getString("send_back");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (sendBack.length() > 0) {
                            final String finalSendBack = sendBack;
                            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    GSNativeMethod.sendSocketString("finish_bill [" + finalSendBack + "]");
                                }
                            });
                        }
                    }

                    // The result always goes to handleMessage, with success as arg1, which counts
                    // only 1 as a success.
                    GameInstance.getSharedInstance().getHandler().obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_WEB_PURCHASE_RESULT.ordinal(),
                            success,
                            0,
                            sendBack).sendToTarget();

                } else if (cmd.equals("request_drt")) {

                    // Shows the loading dialog now and posts the "return" value 500 ms later, so
                    // the dialog is already shown when that message arrives.
                    String productId = jsonObject.getString("return");

                    Handler lHandler = GameInstance.getSharedInstance().getHandler();

                    Message msgProductId = lHandler.obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(),
                            productId);

                    // procee dialog show
                    Message msgShowProgress = lHandler.obtainMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(),
                            1,
                            0);
                    lHandler.sendMessage(msgShowProgress);
                    lHandler.sendMessageDelayed(msgProductId, 500);
                } else if (cmd.equals("auto_fill_fetsms")) {
                    // ignored
                }
                // Go Play
                else if (cmd.equals("go_play")) {
                    // Asks handleMessage to start quick play in native code.
                    GameInstance.getSharedInstance().getHandler().sendEmptyMessage(
                            GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
                }
            } catch (JSONException e) {
            }
        }
    }
}
