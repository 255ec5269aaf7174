/*
 * Stand-in for the billing library's inventory (Google Play billing is not here): the owned
 * purchases and the details of the SKUs asked for.
 */
package com.zentefen.purchaseV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenteFenInventory {
    final Map<String, ZenteFenSkuDetails> mSkuMap = new HashMap<String, ZenteFenSkuDetails>();
    final List<ZenteFenPurchase> mPurchases = new ArrayList<ZenteFenPurchase>();

    /** Null for an unknown SKU. */
    public ZenteFenSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<ZenteFenPurchase> getAllPurchases() {
        return new ArrayList<ZenteFenPurchase>(mPurchases);
    }
}
