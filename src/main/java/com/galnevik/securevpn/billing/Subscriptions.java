/*
 * Fetches subscription SKU details from the in-app billing service by binding with the helper's
 * bind intent through RemoteObject. Inside transact, a shared helper configured for subscriptions
 * does the query. getSubscriptions runs that work on AsyncTask's thread pool and blocks the caller
 * until it finishes, while getSubscriptions2 does it on the calling thread.
 */
package com.galnevik.securevpn.billing;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.common.billing.InAppBillingHelper2.SkuDetails;
import com.galnevik.common.ipctools.RemoteObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class Subscriptions {
    private static final String TAG = "Subscriptions";

    private static final Intent INTENT = InAppBillingHelper2.IN_APP_BILLING_SERVICE_BIND_INTENT;

    private static final String PACKAGE_NAME = "com.selvitro.vpn";
    private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * One helper is built when the class loads and is shared by both methods.
     */
    private static final InAppBillingHelper2 IN_APP_BILLING_HELPER = InAppBillingHelper2
            .create(PACKAGE_NAME)
            .subs()
            .key(PUBLIC_KEY)
            .build();

    public static SkuDetails[] getSubscriptions(final Context context, final String... fieldSkus) {
        try {
            // THREAD_POOL_EXECUTOR is typed as Executor; the cast exposes submit(), whose Future
            // lets get() block for the result.
            return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).submit(new Callable<SkuDetails[]>() {
                @Override
                public final SkuDetails[] call() throws Exception {
                    // A one-element array lets the anonymous subclass store a result, since
                    // captured locals must be effectively final.
                    final SkuDetails[][] result = new SkuDetails[1][];

                    new RemoteObject(context, INTENT) {
                        @Override
                        protected final void transact(final IBinder binder) {
                            result[0] = IN_APP_BILLING_HELPER.getSkuDetails(binder, fieldSkus);
                        }
                    };

                    // Returns whatever transact stored by the time the RemoteObject constructor
                    // returned, or null if nothing was stored.
                    return result[0];
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or an exception thrown inside the task is logged as a warning, and null
            // is returned instead of being rethrown.
            Log.w(TAG, e);

            return null;
        }
    }

    public static SkuDetails[] getSubscriptions2(final Context context, final String... fieldSkus) {
        final SkuDetails[][] result = new SkuDetails[1][];

        new RemoteObject(context, INTENT) {
            @Override
            protected final void transact(final IBinder binder) {
                result[0] = IN_APP_BILLING_HELPER.getSkuDetails(binder, fieldSkus);
            }
        };

        return result[0];
    }
}
