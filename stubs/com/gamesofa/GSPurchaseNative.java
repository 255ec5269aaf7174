/*
 * Stand-in for the publisher SDK's bridge from native code to billing: it keeps the object that
 * native code's purchase calls go to.
 */
package com.gamesofa;

public class GSPurchaseNative {
    public interface Interface {
        void queryProductDetail(String[] skuList);

        void consumeProduct(String productKey);

        void startPurchaseFromNative(String params);
    }

    private static Interface sInterface;

    public static void init(Interface purchase) {
        sInterface = purchase;
    }
}
