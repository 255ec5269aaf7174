/*
 * Stand-in for the older billing API's constants (types only).
 */
package com.zentefen.purchase;

public class ZenteFenPurchaseConsts {
    public enum PurchaseState {
    }

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE
    }
}
