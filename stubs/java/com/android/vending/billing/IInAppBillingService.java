// Stand-in for the Play Store's in-app billing v3 binder interface: the members InAppBillingHelper2 calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int IS_BILLING_SUPPORTED = FIRST_CALL_TRANSACTION;
        static final int GET_SKU_DETAILS = FIRST_CALL_TRANSACTION + 1;
        static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
        static final int GET_PURCHASES = FIRST_CALL_TRANSACTION + 3;
        static final int CONSUME_PURCHASE = FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < IS_BILLING_SUPPORTED || code > CONSUME_PURCHASE) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int api = data.readInt();
            String pkg = data.readString();
            // The no-exception header is written before the method runs; AIDL-generated stubs
            // write it after the call returns.
            reply.writeNoException();
            switch (code) {
                case IS_BILLING_SUPPORTED:
                    reply.writeInt(isBillingSupported(api, pkg, data.readString()));
                    break;
                case GET_SKU_DETAILS:
                    // Bundles go through readBundle and writeBundle here, without the leading
                    // non-null flag int that AIDL-generated stubs and proxies put before a Bundle.
                    reply.writeBundle(getSkuDetails(api, pkg, data.readString(), data.readBundle()));
                    break;
                case GET_BUY_INTENT:
                    reply.writeBundle(getBuyIntent(api, pkg, data.readString(), data.readString(), data.readString()));
                    break;
                case GET_PURCHASES:
                    reply.writeBundle(getPurchases(api, pkg, data.readString(), data.readString()));
                    break;
                default:
                    reply.writeInt(consumePurchase(api, pkg, data.readString()));
            }
            return true;
        }

        private static final class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            // Sends the call; returns the reply after its no-exception header.
            private Parcel call(int code, int api, String pkg, Bundle bundle, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(api);
                    data.writeString(pkg);
                    for (String a : args) data.writeString(a);
                    // A null bundle is left out entirely, where generated proxies write a 0 flag.
                    if (bundle != null) data.writeBundle(bundle);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private static Bundle readBundle(Parcel reply) {
                try {
                    return reply.readBundle();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return readInt(call(IS_BILLING_SUPPORTED, apiVersion, packageName, null, type));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                return readBundle(call(GET_SKU_DETAILS, apiVersion, packageName, skusBundle, type));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                return readBundle(call(GET_BUY_INTENT, apiVersion, packageName, null, sku, type, developerPayload));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return readBundle(call(GET_PURCHASES, apiVersion, packageName, null, type, continuationToken));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                return readInt(call(CONSUME_PURCHASE, apiVersion, packageName, null, purchaseToken));
            }
        }
    }
}
