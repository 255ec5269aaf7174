/*
 * Stand-in for the billing library's product details (Google Play billing is not here), read
 * from the store's JSON: productId, price, price_currency_code, price_amount_micros.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteFenSkuDetails {
    private final String mSku;
    private final String mCurrency;
    private final long mAmountMicro;
    private final String mPrice;

    public ZenteFenSkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
        mCurrency = o.getString("price_currency_code");
        mAmountMicro = o.getLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public long getAmountMicro() {
        return mAmountMicro;
    }

    public String getPrice() {
        return mPrice;
    }
}
