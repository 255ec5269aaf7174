/*
 * Stand-in for the billing library's purchase (Google Play billing is not here). Token and SKU
 * are read from the purchase JSON when it has them ("purchaseToken", "productId").
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteFenPurchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private String mToken;
    private String mSku;

    public ZenteFenPurchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        if (json.length() > 0) {
            JSONObject o = new JSONObject(json);
            mToken = o.optString("purchaseToken", null);
            mSku = o.optString("productId", null);
        }
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
