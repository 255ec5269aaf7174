/*
 * Stand-in for the billing library's helper and the store behind it (Google Play billing is not
 * here). The store answers unpaid: nothing is owned and no catalogue is known until a test's own
 * call says otherwise (a paid buy-screen result handed to handleActivityResult, or
 * addSkuDetails). Results come back later on the main looper, as the real service's do.
 */
package com.zentefen.purchaseV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and the catalogue are static, so every helper instance shares one store, and the
 * constructor ignores its context and key. Each result is posted to the main looper, so a listener
 * runs only after the calling method has returned.
 */
public class ZenteFenIabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(ZenteFenIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results);
    }

    /** The store's buy screen, and the extras of its result. */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store's side: owned, unconsumed purchases by token, and the catalogue by SKU. */
    private static final Map<String, ZenteFenPurchase> sOwned = new LinkedHashMap<String, ZenteFenPurchase>();
    private static final Map<String, ZenteFenSkuDetails> sCatalogue = new LinkedHashMap<String, ZenteFenSkuDetails>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public ZenteFenIabHelper(Context context, String base64PublicKey) {
    }

    public static synchronized void addSkuDetails(ZenteFenSkuDetails details) {
        sCatalogue.put(details.getSku(), details);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new ZenteFenIabResult(0, "Setup successful."));
            }
        });
    }

    /** Operations here never overlap, so there is no async operation to end. */
    public void flagEndAsync() {
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final ZenteFenInventory inventory = new ZenteFenInventory();
        synchronized (ZenteFenIabHelper.class) {
            inventory.mPurchases.addAll(sOwned.values());
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (sCatalogue.containsKey(sku)) {
                        inventory.mSkuMap.put(sku, sCatalogue.get(sku));
                    }
                }
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new ZenteFenIabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", extraData);
        act.startActivityForResult(buy, requestCode);
    }

    /** The buy screen's result; false for another request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the last launched flow is tracked, and its listener is cleared before any result is
        // posted, so a second result for it returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(listener, new ZenteFenIabResult(-1005, "User canceled."), null);
            return true;
        }
        // A missing result Intent gives -1002, but a missing RESPONSE_CODE extra counts as 0,
        // which is success.
        int response = data == null ? -1002 : data.getIntExtra(RESPONSE_CODE, 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            finishPurchase(listener, new ZenteFenIabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        ZenteFenPurchase purchase = null;
        try {
            purchase = json == null || signature == null ? null : new ZenteFenPurchase("inapp", json, signature);
        } catch (JSONException e) {
        }
        if (purchase == null) {
            finishPurchase(listener, new ZenteFenIabResult(-1002, "Bad purchase data."), null);
            return true;
        }
        synchronized (ZenteFenIabHelper.class) {
            // Owned purchases are keyed by token, so a later result with the same token replaces
            // the earlier one.
            sOwned.put(purchase.getToken(), purchase);
        }
        finishPurchase(listener, new ZenteFenIabResult(0, "Success"), purchase);
        return true;
    }

    /** Per purchase: success when its token is owned, which ends the ownership; else failure 8. */
    public void consumeAsync(final List<ZenteFenPurchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<ZenteFenIabResult> results = new ArrayList<ZenteFenIabResult>();
        synchronized (ZenteFenIabHelper.class) {
            for (ZenteFenPurchase purchase : purchases) {
                results.add(sOwned.remove(purchase.getToken()) != null
                        ? new ZenteFenIabResult(0, "Successful consume of sku")
                        : new ZenteFenIabResult(8, "Item not owned"));
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /** Drops the results not yet delivered, as an unbound service would. */
    public void dispose() {
        // This drops every pending post of this helper, including setup, inventory and consume
        // results, not only purchase results.
        mHandler.removeCallbacksAndMessages(null);
        mPurchaseListener = null;
    }

    private void finishPurchase(final OnIabPurchaseFinishedListener listener, final ZenteFenIabResult result, final ZenteFenPurchase purchase) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }
}
