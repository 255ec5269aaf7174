/*
 * Runs in-app billing for the game as a lazily created singleton: it starts setup, launches
 * purchases, consumes orders and fetches SKU details, then reports results through GameInstance's
 * handler and through notifications posted on the GL thread via GSNativeMethod. setup() must run
 * first, because it creates mHelper and, on success, sets isV3Enable and queries for purchases not
 * yet consumed. A finished purchase is saved with savePurchaseData, added to the unconsumed list
 * and announced. consumeItem later takes token/SKU pairs back. The consume listener then either
 * reports the failures or resets the shared pending arrays and list.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gamesofa.GSNativeMethod;
import com.gamesofa.android.luxytexasholdem.R;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseIabHelper {
    /**
     * Single shared instance, built on the first getInstance call and reused afterwards.
     */
    private static PurchaseIabHelper instance_;
    private static boolean isDebug;
    /**
     * Static builder that every constructor call replaces. Because it is non-cancelable, dialogs
     * created from it can only be dismissed with their button.
     */
    private static AlertDialog.Builder alertDialogBuilder_;

    /**
     * Stays false until the setup callback reports success. It gates buyItem and release, and it
     * selects the string format in generateIabPurchase.
     */
    private boolean isV3Enable = false;
    private Context mContext;
    private ZenteFenIabHelper  mHelper;
    /**
     * Payload of the latest buyItem call, kept so the failure notification can echo it back.
     */
    private String mPayload="";
    private ZenteFenBillingService    mBillingService;
    private PurchaseObserver        mPurchaseObserver;
    /**
     * Parallel to mOriginalArray: index i of both arrays belongs to the same purchase. Both grow
     * on every generatePurchaseArray call and are reset only by a consume batch with no failures.
     */
    private JSONArray mSignatureArray = new JSONArray();
    private JSONArray mOriginalArray  = new JSONArray();
    /**
     * Purchases found by the inventory query or by finished purchase flows, waiting for
     * consumption. Cleared under the same condition as the two arrays above.
     */
    private List<ZenteFenPurchase> mNotConsumePurchaseOrderList = new ArrayList<ZenteFenPurchase>();

    protected PurchaseIabHelper(Context context) {
        mContext = context;

        alertDialogBuilder_ = new AlertDialog.Builder(context);
        alertDialogBuilder_.setCancelable(false);
    }

    public int getNotConsumePurchaseOrderListSize()
    {
        return mNotConsumePurchaseOrderList.size();
    }

    /**
     * The context of the first call is kept for the instance's lifetime, and later context
     * arguments are ignored. buyItem casts this context to Activity.
     */
    public static PurchaseIabHelper getInstance(Context context) {
        if (instance_ == null) {
            instance_ = new PurchaseIabHelper(context);
        }

        return instance_;
    }

    public boolean getV3Enable() {
        return isV3Enable;
    }

    public ZenteFenIabHelper getIabHelper()
    {
        return mHelper;
    }

    /**
     * startSetup finishes asynchronously, so isV3Enable is false until the callback runs. On
     * success, checkOldPurchase starts before the flag is set to true.
     */
    public void setup() {
        mHelper = new ZenteFenIabHelper(mContext, "");
        try {
            mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(ZenteFenIabResult result) {
                    // release() may have disposed and nulled the helper before setup finished, so
                    // the result is ignored.
                    if (mHelper == null) return;
                    if (!result.isSuccess()) {
                        isV3Enable = false;
                    }
                    else
                    {
                        Log(Log.DEBUG, "Setup sucessed");
                        checkOldPurchase();
                        isV3Enable = true;
                    }
                }
            });
        }
        catch(IllegalStateException e) {
            // A setup that throws leaves isV3Enable false, so buyItem then does nothing.
            e.printStackTrace();
        }
    }

    /**
     * Queries owned purchases so that unconsumed ones reach mGotInventoryListener. It does nothing
     * if setup() was never called or the helper was released.
     */
    public void checkOldPurchase()
    {
        if(mHelper != null) {
            // Every async call in this class is preceded by flagEndAsync, which resets the
            // helper's async marker before another operation starts.
            mHelper.flagEndAsync();
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void buyItem(String itemName ,String payload)
    {
        // Saved purchase data means an earlier purchase has not been cleared by a successful
        // consume. In that case a dialog is shown instead of a new purchase flow.
        if(GameInstance.getSharedInstance().loadPurchaseData() != null)
        {
            AlertDialog m_loadingDialog = alertDialogBuilder_.create();
            m_loadingDialog.setTitle(R.string.zentefen_purchase_message_title);
            m_loadingDialog.setMessage(mContext.getString(R.string.zentefen_purchase_has_unfinished));
            m_loadingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.ok), (Message)null);
            m_loadingDialog.show();
        }
        else
        {
            // Without a successful setup, the request is dropped silently and no callback or
            // notification follows.
            if(isV3Enable) {
                mHelper.flagEndAsync();
                try {
                    // Stored before launching so mPurchaseFinishedListener can include it in the
                    // failure notification.
                    mPayload = payload;
                    mHelper.launchPurchaseFlow((Activity) mContext, itemName, GameInstance.ACTIVITY_IAB_REQUEST_CODE, mPurchaseFinishedListener, payload);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Expects a JSON array of [token, sku] pairs. For example, [["t1","s1"],["t2","s2"]] builds
     * two "inapp" purchases that carry only a token and a SKU. Malformed JSON drops the whole
     * batch. An empty array consumes nothing.
     */
    public void consumeItem(String orderList)
    {
        try {
            JSONArray orderInfo = new JSONArray(orderList);
            List<ZenteFenPurchase> orderArray = new ArrayList<ZenteFenPurchase>();
            for (int i = 0; i < orderInfo.length(); ++i) {
                JSONArray order = orderInfo.getJSONArray(i);
                ZenteFenPurchase gameOrder = new ZenteFenPurchase("inapp", "", "");
                gameOrder.setToken(order.getString(0));
                gameOrder.setSku(order.getString(1));
                orderArray.add(gameOrder);
            }

            // The consume listener runs only when the helper exists and at least one order was
            // parsed.
            if (orderArray.size() > 0) {
                if (mHelper != null) {
                    mHelper.flagEndAsync();
                    mHelper.consumeAsync(orderArray, mConsumeMultiFinishedListener);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-purchase form of consumeItem: the purchase is wrapped in a one-element list so it
     * goes through the same multi-consume listener.
     */
    public void consumeItem(ZenteFenPurchase purchase)
    {
        List<ZenteFenPurchase> orderArray = new ArrayList<ZenteFenPurchase>();
        orderArray.add(purchase);
        if(mHelper != null) {
            mHelper.flagEndAsync();
            try {
                mHelper.consumeAsync(orderArray, mConsumeMultiFinishedListener);
            }catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches details for the given SKUs and posts them to the native side as a JSON array in the
     * same order as skuList.
     */
    public void requestSku(final List<String> skuList)
    {
        try {
            mHelper.queryInventoryAsync(true, skuList, 
                    new ZenteFenIabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory) {
                            if (mHelper == null) return;

                            // A failed query returns without posting, so the native side gets no
                            // reply.
                            if (result.isFailure()) {
                                return;
                            }

                            JSONArray array = new JSONArray();
                            for (int i = 0; i < skuList.size(); ++i) {
                                ZenteFenSkuDetails skuDetails = inventory.getSkuDetails(skuList.get(i));
                                JSONObject skuObj = null;
                                // A SKU missing from the inventory leaves skuObj null. It is still
                                // put at its position, which keeps the array aligned with skuList.
                                if (skuDetails != null) {
                                    skuObj = new JSONObject();
                                    try {
                                        skuObj.put("productId", skuDetails.getSku());
                                        skuObj.put("currency", skuDetails.getCurrency());
                                        skuObj.put("amountMicro", skuDetails.getAmountMicro());
                                        skuObj.put("price", skuDetails.getPrice());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                array.put(skuObj);
                            }

                            // Only an empty skuList skips the notification, because every SKU adds
                            // one entry.
                            if (array.length() > 0) {
                                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GSNativeMethod.postNotificationMessageWithValue("NotifySkuDetailFinish", array.toString());
                                    }
                                });
                            }
                        }
                    });
        }catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void release()
    {
        // The helper is disposed only after a successful setup. If setup failed, mHelper stays
        // set.
        if(isV3Enable) {
            if(mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        }
    }

    /**
     * Appends this purchase to the shared arrays and returns [originals, signatures] holding those
     * same array objects. Example: inventory returned A and B, then C finished with no clean
     * consume in between; the result is [[A,B,C],[sigA,sigB,sigC]].
     */
    private JSONArray generatePurchaseArray(ZenteFenPurchase info)
    {
        mOriginalArray.put(info.getOriginalJson());
        mSignatureArray.put(info.getSignature());
        JSONArray purchaseInfo = new JSONArray();
        purchaseInfo.put(mOriginalArray);
        purchaseInfo.put(mSignatureArray);
        return purchaseInfo;
    }

    /**
     * List form of generatePurchaseArray: it appends every purchase in order to both shared
     * arrays, so the result holds everything still pending, not just infoList.
     */
    private JSONArray generatePurchaseArray(List<ZenteFenPurchase> infoList)
    {
        for(int i = 0 ; i < infoList.size() ; i++)
        {
            ZenteFenPurchase info = infoList.get(i);
            mOriginalArray.put(info.getOriginalJson());
            mSignatureArray.put(info.getSignature());
        }

        JSONArray purchaseInfo = new JSONArray();
        purchaseInfo.put(mOriginalArray);
        purchaseInfo.put(mSignatureArray);
        return purchaseInfo;
    }

    /**
     * Callbacks for the older billing service. Failures become handler messages with arg1 0 and a
     * user-facing string, and a purchase state change becomes a message with arg1 1.
     */
    private final class PurchaseObserver extends ZenteFenPurchaseObserver {
        public PurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {}

        @Override
        public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState,
        String itemId, int quantity, long purchaseTime,
        String developerPayload)
        {

        }

        @Override
        public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
        ZenteFenPurchaseConsts.ResponseCode responseCode)
        {
            switch(responseCode)
            {
                // No message is sent on success; the purchase is reported through
                // onPurchaseStateChange(signedData, signature) instead.
                case RESULT_OK:
                    {

                    }
                    break;

                case RESULT_USER_CANCELED:
                    {
                        GameInstance.getSharedInstance().getHandler()
                                .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
                                .sendToTarget();
                    }
                    break;

                case RESULT_BILLING_UNAVAILABLE:
                case RESULT_SERVICE_UNAVAILABLE:
                    {
                        GameInstance.getSharedInstance().getHandler()
                                .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_unavailable))
                                .sendToTarget();
                    }
                    break;

                case RESULT_ITEM_UNAVAILABLE:
                    {
                        GameInstance.getSharedInstance().getHandler()
                                .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_item_unavailable))
                                .sendToTarget();
                    }
                    break;

                // Response codes not listed above are reported by their enum name rather than a
                // localized string.
                default:
                    {
                        GameInstance.getSharedInstance().getHandler()
                                .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, responseCode.name())
                                .sendToTarget();
                    }
                    break;
            }
        }

        @Override
        public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
        ZenteFenPurchaseConsts.ResponseCode responseCode)
        {

        }

        /**
         * Saves the built purchase string before posting it, so buyItem keeps refusing new
         * purchases while this data is stored.
         */
        @Override
        public void onPurchaseStateChange(final String signedData, final String signature) {
            String iabPurchase = generateIabPurchase(signedData, signature);
            GameInstance.getSharedInstance().savePurchaseData(iabPurchase);
            GameInstance.getSharedInstance().getHandler()
                    .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, iabPurchase)
                    .sendToTarget();
        }
    }

    /**
     * Receives the inventory queried by checkOldPurchase. Each owned purchase is added to the
     * unconsumed list and to the shared arrays without checking for duplicates, then announced as
     * "iapp_bill_consume " followed by the JSON.
     */
    ZenteFenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory) {

            // The helper may have been released while the query was running.
            if(mHelper == null)
                return;

                // Is it a failure?
            if (result.isFailure()) {
                PurchaseIabHelper.Log(Log.DEBUG, "failed to query inventory");
                return;
            }

            // An empty inventory only produces a debug log; nothing is posted to the native side.
            if(inventory.getAllPurchases().size() != 0)
            {
                final List<ZenteFenPurchase> purchaseList = inventory.getAllPurchases();
                for(ZenteFenPurchase info : purchaseList)
                {
                    mNotConsumePurchaseOrderList.add(info);
                }

                final JSONArray jAllArray = generatePurchaseArray(purchaseList);

                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessageWithValue("NotifyHaveOldPurchase", "iapp_bill_consume " + jAllArray.toString());
                    }
                });
            }
            else
                PurchaseIabHelper.Log(Log.DEBUG, "all consume");
        }
    };

    /**
     * Receives the result of launchPurchaseFlow. A failure produces both a handler message and a
     * native failure notification. A success records the purchase and announces it for
     * consumption.
     */
    ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase) {
            PurchaseIabHelper.Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: " + purchase);

            if(mHelper == null)
                return;

            if (result.isFailure()) {
                // Each listed response code is mapped to a localized message. Codes 1 and -1005
                // share the cancel string, and any other code falls back to the helper's own
                // message text.
                if(result.getResponse() == 4) {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_item_unavailable))
                            .sendToTarget();
                }
                else if(result.getResponse() == 1) {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
                            .sendToTarget();
                }
                else if(result.getResponse() == 3) {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_unavailable))
                            .sendToTarget();
                }
                else if(result.getResponse() == 7) {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_has_unfinished))
                            .sendToTarget();
                }
                else if(result.getResponse() == -1005) {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
                            .sendToTarget();
                }
                else {
                    GameInstance.getSharedInstance().getHandler()
                            .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, result.getMessage())
                            .sendToTarget();
                }

                // Example: a failure with response 7 posts ["7", payload], where payload is the
                // value given to the latest buyItem call.
                final JSONArray data = new JSONArray();
                data.put(String.valueOf(result.getResponse()));
                data.put(mPayload);

                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessageWithValue("NotifyGooglePlayBillingResponseResultFail", data.toString());
                    }
                });

                return;
            }

            // The list entry and the saved data persist until a consume batch succeeds. While the
            // saved data exists, buyItem shows the unfinished-purchase dialog.
            mNotConsumePurchaseOrderList.add(purchase);
            String iabPurchase = generateIabPurchase(purchase.getOriginalJson(), purchase.getSignature());
            GameInstance.getSharedInstance().savePurchaseData(iabPurchase);
            final JSONArray jArray = generatePurchaseArray(purchase);
            // arg1 1 marks success. Here the message object is the purchase itself, whereas
            // onPurchaseStateChange sends the built string.
            GameInstance.getSharedInstance().getHandler()
                    .obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, purchase)
                    .sendToTarget();

            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GSNativeMethod.postNotificationMessageWithValue("NotifyPurchaseFinish", "iapp_bill_consume " + jArray.toString());
                }
            });
        }
    };

    /**
     * Handles consume results. purchases and results are read index by index, so both lists must
     * have the same length. Each success clears the saved purchase data and posts
     * NotifyPurchaseSuccess. Failures are collected and reported together.
     */
    ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener()
    {
        public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results)
        {
            if(mHelper == null) return;

            JSONArray jAllArray      = new JSONArray();
            JSONArray jFailArray     = new JSONArray();
            JSONArray jFailSignature = new JSONArray();

            for(int i = 0; i < purchases.size() ; i++)
            {
                ZenteFenIabResult result = results.get(i);
                ZenteFenPurchase purchase = purchases.get(i);

                if(result.isSuccess())
                {
                    // Clearing the stored data allows buyItem to start new purchases again.
                    GameInstance.getSharedInstance().savePurchaseData(null);

                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                        GSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
                    }
                    });
                }
                else
                {
                    jFailArray.put(purchase.getOriginalJson());
                    jFailSignature.put(purchase.getSignature());
                }
            }

            // On any failure, the shared arrays and the unconsumed list are kept, so later
            // announcements still include the failed purchases.
            if((jFailArray.length() > 0 ) && (jFailSignature.length() > 0))
            {
                jAllArray.put(jFailArray);
                jAllArray.put(jFailSignature);

                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessageWithValue("NotifyPurchaseFailed", "iapp_bill_consume " + jAllArray.toString());
                    }
                });
            }
            else
            {
                // Everything consumed: drop the pending purchase data
                mSignatureArray = new JSONArray();
                // This branch also runs for an empty purchases list.
                mOriginalArray = new JSONArray();

                mNotConsumePurchaseOrderList.clear();
            }
        }
    };

    /**
     * Builds the query string that is passed on with a purchase. With V3 it is
     * "signedData=<enc>&signature=<enc>". Otherwise it reads orders[0].developerPayload and uses
     * it as a prefix before "?". Returns null when there are no orders, no payload or invalid
     * JSON.
     */
    public String generateIabPurchase(String data, String signature) {
        String iabPurchase = null;
        try {
            if(!isV3Enable)
            {
                JSONObject jObject = new JSONObject(data);
                JSONArray jArray = jObject.optJSONArray("orders");
                if (jArray.length() > 0) {
                    JSONObject receipt = jArray.optJSONObject(0);
                    if (receipt != null) {
                        String developerPayload = receipt.optString("developerPayload", null);
                        if (developerPayload != null) {
                            // Keep only the part after the first 'G'
                            int index = developerPayload.indexOf('G');
                            // Example: a payload of "12G/path" becomes "/path", giving
                            // "/path?signedData=...&signature=...". A payload without 'G' is used
                            // whole.
                            if (index >= 0) {
                                try {
                                    developerPayload = developerPayload.substring(index + 1);
                                } catch (IndexOutOfBoundsException ignore) {
                                }
                            }
                            // Both values are URL-encoded so that characters such as '&' and '='
                            // inside the JSON or signature cannot break the query format.
                            iabPurchase = String.format("%s?signedData=%s&signature=%s", developerPayload, URLEncoder.encode(data), URLEncoder.encode(signature));
                        }
                    }
                }
            }
            else {
                iabPurchase = String.format("signedData=%s&signature=%s", URLEncoder.encode(data), URLEncoder.encode(signature));
            }
        }
        catch (JSONException e) {
        }
        return iabPurchase;
    }

    /**
     * Logs under the tag "PurchaseIabHelper" only while isDebug is true; otherwise the call does
     * nothing.
     */
    private static void Log(int level, String string) {
        if (isDebug) {
            Log.println(level, "PurchaseIabHelper", string);
        }
    }
}
