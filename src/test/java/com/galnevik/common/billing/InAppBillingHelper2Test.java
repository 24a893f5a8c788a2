/*
 * Robolectric tests for InAppBillingHelper2 against two kinds of store. The first is the
 * BillingService bound through the shadow application; the second is a hand-built
 * IInAppBillingService stub that returns purchases one page at a time. The first test fetches SKU
 * details through Subscriptions on a worker thread while the test thread idles the main looper,
 * then calls the helper directly with the binder. The second test signs purchase JSON with a fresh
 * RSA key and checks which sets of purchases the helper accepts.
 */
package com.galnevik.common.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;
import com.galnevik.securevpn.billing.Subscriptions;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingHelper2Test {
    /**
     * A subscriptions helper built without a public key, used only for the direct calls on the
     * bound store.
     */
    private static final InAppBillingHelper2 SUBS = InAppBillingHelper2.create("com.selvitro.vpn").subs().build();

    /**
     * Registers the binder so that any bindService call with the helper's bind intent receives it,
     * and returns the same binder for direct calls.
     */
    private static IBinder billing() {
        Intent bind = InAppBillingHelper2.IN_APP_BILLING_SERVICE_BIND_INTENT;
        IBinder binder = Robolectric.setupService(BillingService.class).onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(bind.getPackage(), BillingService.class.getName()), binder);
        return binder;
    }

    @Test
    public void skuDetailsComeFromTheBoundStoreWhichSellsNothing() throws Exception {
        IBinder binder = billing();
        Context app = RuntimeEnvironment.getApplication();
        // The call runs off the main thread so that the test thread can keep idling the main
        // looper, which delivers the work the call waits on.
        FutureTask<InAppBillingHelper2.SkuDetails[]> task = new FutureTask<>(
                () -> Subscriptions.getSubscriptions(app, "annual_subs", "monthly_subs", "unknown"));
        new Thread(task).start();
        // The loop idles the main looper every 20 ms for up to 10 s; task.get then fails the test
        // if the call still has not finished.
        for (long end = System.currentTimeMillis() + 10000; !task.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        InAppBillingHelper2.SkuDetails[] skus = task.get(1, TimeUnit.SECONDS);
        // Three ids are asked for but only two come back, because the store does not offer
        // "unknown".
        assertEquals(2, skus.length);
        assertEquals("annual_subs", skus[0].getProductId());
        // The price amount is a string of micros, not a formatted price.
        assertEquals("59990000", skus[0].getPriceAmountMicros());
        assertEquals("monthly_subs", skus[1].getProductId());
        assertEquals("$9.99", skus[1].getPrice());
        assertEquals("USD", skus[1].getPriceCurrencyCode());

        // This store supports billing but sells nothing, so there is no buy intent, no purchases,
        // and consuming fails.
        assertTrue(SUBS.isBillingSupported(binder));
        assertNull(SUBS.getBuyIntent(binder, "monthly_subs", "payload"));
        assertEquals(0, SUBS.getPurchases(binder).length);
        assertFalse(SUBS.consumePurchase(binder, "token"));
    }

    /**
     * Builds purchase JSON in which only the product id and the purchase token change.
     */
    private static String purchase(String sku, String token) {
        return "{\"autoRenewing\":true,\"packageName\":\"com.selvitro.vpn\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1500000000000,\"purchaseState\":0,\"developerPayload\":\"p\",\"purchaseToken\":\""
                + token + "\"}";
    }

    /**
     * Signs the default-charset bytes with SHA1withRSA and Base64-encodes the result on one line,
     * which the helper's key check accepts.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /** A store whose purchases come in pages of one, each with the given signature. */
    private static IBinder store(String[] purchases, String[] signatures) {
        return new IInAppBillingService.Stub() {
            @Override public int isBillingSupported(int api, String pkg, String type) { return 0; }
            @Override public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) { return null; }
            @Override public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) { return null; }
            @Override public int consumePurchase(int api, String pkg, String token) { return 0; }
            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                // A null token asks for page 0; after that, the token is the next page index. For
                // example, with two purchases the first call returns page 0 with token "1", and
                // the second returns page 1 with no token.
                int i = token == null ? 0 : Integer.parseInt(token);
                Bundle b = new Bundle();
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchases[i])));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(signatures[i])));
                // The continuation token is left out on the last page, which tells the caller that
                // paging is done.
                if (i + 1 < purchases.length) b.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(i + 1));
                return b;
            }
        };
    }

    @Test
    public void purchasesAreKeptOnlyWhenTheirSignatureVerifies() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A new key pair is made on each run; the builder receives its X.509-encoded public key in
        // Base64.
        gen.initialize(1024);
        KeyPair keys = gen.generateKeyPair();
        InAppBillingHelper2 helper = InAppBillingHelper2.create("com.selvitro.vpn").subs()
                .key(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)).build();
        String[] data = {purchase("monthly_subs", "t1"), purchase("annual_subs", "t2")};

        // Both pages carry valid signatures, so both purchases are kept in the store's page order.
        InAppBillingHelper2.Purchase[] ok = helper.getPurchases(store(data, new String[] {sign(keys, data[0]), sign(keys, data[1])}));
        assertEquals(2, ok.length);
        assertEquals("monthly_subs", ok[0].getProductId());
        assertEquals("annual_subs", ok[1].getProductId());

        // The second page carries the first page's signature. The whole call then returns null,
        // rather than dropping just that purchase.
        assertNull(helper.getPurchases(store(data, new String[] {sign(keys, data[0]), sign(keys, data[0])})));
        // A correctly signed purchase with an empty purchaseToken also makes the call return null.
        assertNull(helper.getPurchases(store(new String[] {purchase("monthly_subs", "")}, new String[] {sign(keys, purchase("monthly_subs", ""))})));
    }
}
