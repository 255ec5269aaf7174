/*
 * Stand-in for the older billing API's purchase observer (types only: nothing starts the older
 * billing service here).
 */
package com.zentefen.purchase;

import android.app.Activity;
import android.os.Handler;

/**
 * The constructor keeps neither its activity nor its handler, so subclasses supply only the
 * abstract callbacks.
 */
public abstract class ZenteFenPurchaseObserver {
    public ZenteFenPurchaseObserver(Activity activity, Handler handler) {
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState,
            String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
            ZenteFenPurchaseConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
            ZenteFenPurchaseConsts.ResponseCode responseCode);

    public abstract void onPurchaseStateChange(String signedData, String signature);
}
