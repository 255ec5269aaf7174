/*
 * Stand-in for the billing library's result (Google Play billing is not here): a response code,
 * 0 for success, and its message.
 */
package com.zentefen.purchaseV3;

public class ZenteFenIabResult {
    private final int mResponse;
    private final String mMessage;

    public ZenteFenIabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (" + mResponse + ")";
    }
}
