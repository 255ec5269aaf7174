/*
 * Stand-in for the older billing API's service (types only).
 */
package com.zentefen.purchase;

public class ZenteFenBillingService {
    public static class RequestPurchase {
    }

    public static class RestoreTransactions {
    }
}
