// Stand-in for Google's in-app billing helper (IabHelper): set-up succeeds, the inventory holds the catalogue's
// SKU details (stubs/resources/billing-catalogue.json) and no purchase, and every purchase flow ends unpaid
// (3:Billing unavailable). Test-only hook: a test may set testPurchase; purchase flows then deliver it as paid.
package com.galnevik.securevpn.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

public class IabHelper {
    /** Set by tests only: the purchase every purchase flow then delivers. Null (unpaid) in the app. */
    public static volatile Purchase testPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mSetupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Always reports success at once without binding to the Play billing service, unlike the real
     * helper.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        mMain.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public boolean checkSetupDone() {
        return mSetupDone;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inv = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            try {
                for (String sku : moreSkus) {
                    String json = BillingService.catalogueEntry(sku);
                    if (json != null) inv.mSkuMap.put(sku, new SkuDetails(json));
                }
            } catch (IOException | JSONException e) {
                throw new IabException(new IabResult(6, "Error reading the catalogue: " + e));
            }
        }
        return inv;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        Inventory inv = null;
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        try {
            inv = queryInventory(querySkuDetails, moreSkus);
        } catch (IabException e) {
            result = e.getResult();
        }
        final Inventory fInv = inv;
        final IabResult fResult = result;
        mMain.post(() -> listener.onQueryInventoryFinished(fResult, fInv));
    }

    /**
     * The real helper opens the Play purchase screen and reports through handleActivityResult,
     * while here the listener is called directly.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase p = testPurchase;
        final IabResult result = p != null ? new IabResult(0, "Success") : new IabResult(3, "Billing unavailable");
        mMain.post(() -> listener.onIabPurchaseFinished(result, p));
    }

    public void dispose() {
        mSetupDone = false;
    }
}
