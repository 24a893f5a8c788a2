// Stand-in for Google's in-app billing helper inventory: SKU details of the asked ids, never a purchase.
package com.galnevik.securevpn.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
