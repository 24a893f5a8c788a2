// Stand-in for Google's in-app billing helper purchase: the store never makes one; only tests build it (IabHelper.testPurchase).
package com.galnevik.securevpn.util;

public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mOrderId;

    public Purchase(String sku, String token, String orderId) {
        mSku = sku;
        mToken = token;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    @Override
    public String toString() {
        return "Purchase(" + mSku + ", " + mOrderId + ")";
    }
}
