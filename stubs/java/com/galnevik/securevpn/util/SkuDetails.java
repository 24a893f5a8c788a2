// Stand-in for Google's in-app billing helper SKU details, read from the billing v3 JSON of the catalogue.
package com.galnevik.securevpn.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mCurrencyCode;
    private final long mMicrosPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mCurrencyCode = o.getString("price_currency_code");
        mMicrosPrice = o.getLong("price_amount_micros");
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public long getMicrosPrice() {
        return mMicrosPrice;
    }
}
