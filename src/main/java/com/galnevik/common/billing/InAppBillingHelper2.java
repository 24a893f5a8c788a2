/*
 * Wraps a bound in-app billing service binder so callers can check billing support, start a
 * purchase, list owned items, consume a purchase and look up product details, all at API version
 * 3. A caller binds with IN_APP_BILLING_SERVICE_BIND_INTENT and builds one instance through
 * create(...).build(), which fixes the package name, the item type ("inapp" or "subs") and an
 * optional signing key. Each public method takes the binder afresh, turns it into a service proxy
 * with Stub.asInterface, and reports a RemoteException by logging it and returning false or null.
 * Purchase and SkuDetails parse the JSON strings the service returns and can travel through
 * Parcels.
 */
package com.galnevik.common.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and set only from a Builder, so one instance can serve any number of calls
 * on any binder.
 */
@SuppressWarnings("SameParameterValue")
public final class InAppBillingHelper2 {
	private static final String TAG = "InAppBillingHelper2";

	/**
	 * Android rejects bindService with an implicit intent, so setPackage pins the bind to the one
	 * package that hosts the billing service.
	 */
	public static final Intent IN_APP_BILLING_SERVICE_BIND_INTENT = new Intent(
			"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	/**
	 * Item type sent with every request; the constructor picks exactly one of these two for the
	 * whole instance.
	 */
	private static final String INAPP = "inapp";
	private static final String SUBS = "subs";

	/**
	 * API version passed as the first argument of every service call in this class.
	 */
	private static final int IN_APP_API_VERSION = 3;
	/**
	 * Only this code is ever compared against; any reply code other than it counts as failure.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	@SuppressWarnings("UnusedDeclaration")
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Bundle keys read from, or written into, service requests and replies.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * getPurchases keeps requesting pages while a reply carries a non-empty value under this key.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	/**
	 * verifyPurchase reads the key as X.509-encoded RSA and checks signatures as SHA1withRSA.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/** Call startIntentSenderForResult() with the 'intent' parameter. */
	public final static String BUNDLE_INTENT = "intent";
	/** Call startIntentSenderForResult() with the 'requestCode' parameter. */
	public final static String BUNDLE_REQUEST_CODE = "requestCode";
	/** Call startIntentSenderForResult() with the 'fillInIntent' parameter. */
	public final static String BUNDLE_FILL_IN_INTENT = "fillInIntent";
	/** Call startIntentSenderForResult() with the 'flagsMask' parameter. */
	public final static String BUNDLE_FLAG_MASK = "flagMask";
	/** Call startIntentSenderForResult() with the 'flagsValues' parameter. */
	public final static String BUNDLE_FLAGS_VALUES = "flagsValues";
	/** Call startIntentSenderForResult() with the 'extraFlags' parameter. */
	public final static String BUNDLE_EXTRA_FLAGS = "extraFlags";

	/**
	 * Values placed in the bundle that getBuyIntent returns; the request code comes back with the
	 * purchase result so the caller can match it, and zero flags leave the intent flags unchanged.
	 */
	private static final int BUY_INTENT_REQUEST_CODE = 1001;
	/**
	 * Shared empty template; getBuyIntent hands out a copy, never this instance.
	 */
	private static final Intent BUY_INTENT_FILL_IN_INTENT = new Intent();
	private static final int BUY_INTENT_FLAG_MASK = 0;
	private static final int BUY_INTENT_FLAGS_VALUES = 0;
	private static final int BUY_INTENT_EXTRA_FLAGS = 0;

	/**
	 * Used only by Purchase.toString; the fixed US locale keeps the dump the same on every device.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
			Locale.US);

	private final String mPackageName;
	/**
	 * Either "subs" or "inapp", chosen from Builder.subscriptionMode.
	 */
	private final String mType;
    /**
     * Null or empty turns off signature checks in getPurchases.
     */
    private final String mPublicKey;

	private InAppBillingHelper2(final Builder b) {
		mPackageName = b.packageName;
		mType = b.subscriptionMode ? SUBS : INAPP;
        mPublicKey = b.publicKey;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean consumePurchase(final IBinder serviceBinder, final String token) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);

		try {
			final int response = service.consumePurchase(IN_APP_API_VERSION, mPackageName, token);
			return response == BILLING_RESPONSE_RESULT_OK;
		} catch (final RemoteException e) {
			Log.w(TAG, e);
		}
		return false;
	}

	/**
	 * Asks whether the configured item type can be bought by this package; any non-OK code or a
	 * RemoteException gives false.
	 */
	public final boolean isBillingSupported(final IBinder serviceBinder) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);

		try {
			final int response = service.isBillingSupported(IN_APP_API_VERSION, mPackageName, mType);
			return response == BILLING_RESPONSE_RESULT_OK;
		} catch (final RemoteException e) {
			Log.w(TAG, e);
		}
		return false;
	}

	/**
	 * payload goes to the service as the developer payload. Returns null on a non-OK code, a
	 * missing PendingIntent or a RemoteException; otherwise a Bundle keyed by the BUNDLE_*
	 * constants.
	 */
	public final Bundle getBuyIntent(final IBinder serviceBinder, final String productId, final String payload) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);

		try {
			final Bundle bundle = service.getBuyIntent(IN_APP_API_VERSION, mPackageName, productId, mType, payload);
			// A reply with no RESPONSE_CODE counts as OK here (see getResponseCodeFromBundle).
			if (getResponseCodeFromBundle(bundle) != BILLING_RESPONSE_RESULT_OK) return null;

			final PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) return null;

			final Bundle uiBundle = new Bundle();
			// The IntentSender is stored instead of the PendingIntent because
			// startIntentSenderForResult takes an IntentSender.
			uiBundle.putParcelable(BUNDLE_INTENT, pendingIntent.getIntentSender());
			uiBundle.putInt(BUNDLE_REQUEST_CODE, BUY_INTENT_REQUEST_CODE);
			uiBundle.putParcelable(BUNDLE_FILL_IN_INTENT, new Intent(BUY_INTENT_FILL_IN_INTENT));
			uiBundle.putInt(BUNDLE_FLAG_MASK, BUY_INTENT_FLAG_MASK);
			uiBundle.putInt(BUNDLE_FLAGS_VALUES, BUY_INTENT_FLAGS_VALUES);
			uiBundle.putInt(BUNDLE_EXTRA_FLAGS, BUY_INTENT_EXTRA_FLAGS);

			return uiBundle;
		} catch (final RemoteException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * Collects owned items across all pages in the order the service returns them. Returns an
	 * empty array when nothing is owned and null on any failure, so one bad entry discards the
	 * whole result. Example: page one gives 2 items and token "t", page two gives 1 item and no
	 * token, so the result has 3 purchases.
	 */
	public final Purchase[] getPurchases(final IBinder serviceBinder) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);
		// Starting empty, not null, keeps "owns nothing" apart from failure, which is null.
		Purchase[] purchases = new Purchase[0];

		// A null token requests the first page.
		String continuationToken = null;

		try {
			do {
				final Bundle ownedItems = service.getPurchases(IN_APP_API_VERSION, mPackageName, mType, continuationToken);

				if (getResponseCodeFromBundle(ownedItems) != BILLING_RESPONSE_RESULT_OK
						|| ownedItems == null
						|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
						|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					return null;
				}

				final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				final ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

				if (purchaseDataList == null || signatureList == null) {
					return null;
				}

				// Signatures are matched to purchase data by index.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					final String jsonPurchase = purchaseDataList.get(i);
					final String signature = signatureList.get(i);

					// Checked only when a key was set through Builder.key; one failed check makes
					// the whole call return null.
					if (!TextUtils.isEmpty(mPublicKey) && !verifyPurchase(mPublicKey, jsonPurchase, signature)) {
						return null;
					}

					// don't accept events without purchase tokens
					final Purchase pItem = new Purchase(jsonPurchase);
					// The Purchase constructor throws JSONException on a missing field, which the
					// catch below turns into null.
					if (TextUtils.isEmpty(pItem.getPurchaseToken())) {
						return null;
					}

					// Copies into an array one slot longer for each item, so earlier pages keep
					// their place ahead of later ones.
					Purchase[] p = new Purchase[purchases.length + 1];
					System.arraycopy(purchases, 0, p, 0, purchases.length);
					p[purchases.length] = pItem;
					purchases = p;
				}

				// An absent or empty token ends the loop after this page.
				continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuationToken));

			return purchases;
		} catch (final RemoteException | JSONException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * Sends productIds as one ITEM_ID_LIST and returns details in the order the reply lists them.
	 * Success is judged only by DETAILS_LIST being present; null when it is missing, on a
	 * RemoteException, or when any entry fails to parse.
	 */
	public final SkuDetails[] getSkuDetails(final IBinder serviceBinder, final String... productIds) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);
		SkuDetails[] skuDetailsArray = new SkuDetails[0];

		try {
			final Bundle querySkus = new Bundle();
			// Arrays.asList gives a fixed-size view, and putStringArrayList takes an ArrayList, so
			// the ids are copied into one.
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(Arrays.asList(productIds)));

			@SuppressWarnings("UnnecessaryLocalVariable") final Bundle skuDetails = service
					.getSkuDetails(IN_APP_API_VERSION, mPackageName, mType, querySkus);

			final ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

			if (responseList == null) {
				return null;
			}

			for (final String thisResponse : responseList) {
				// Grows the array by one for each reply entry, keeping reply order.
				SkuDetails[] s = new SkuDetails[skuDetailsArray.length + 1];
				System.arraycopy(skuDetailsArray, 0, s, 0, skuDetailsArray.length);
				s[skuDetailsArray.length] = new SkuDetails(thisResponse);
				skuDetailsArray = s;
			}

			return skuDetailsArray;
		} catch (final RemoteException | JSONException e) {
			Log.w(TAG, e);
		}
		return null;
	}

    /**
     * False when any argument is empty. Otherwise decodes the Base64 key into an X.509 RSA public
     * key, feeds the bytes of signedData to the verifier and checks the Base64-decoded signature.
     * Any of the four caught security exceptions is logged and also gives false.
     */
    private static boolean verifyPurchase(final String publicKeyString, final String signedData,
            final String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKeyString) || TextUtils.isEmpty(signature)) {
            return false;
        }
        boolean verified = false;
        try {
            final Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
            s.initVerify(KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.DEFAULT))));
            s.update(signedData.getBytes());
            verified = s.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            Log.w(TAG, e);
        }
        return verified;
    }

	/**
	 * A missing key counts as OK. Integer and Long values are both accepted, so a Long 0L maps to
	 * 0 and passes. Any other type maps to -1, which never equals OK.
	 */
	private static int getResponseCodeFromBundle(final Bundle bundle) {
		final Object response = bundle.get(RESPONSE_CODE);
		if (response == null) return BILLING_RESPONSE_RESULT_OK;
		//noinspection IfCanBeSwitch
		if (response instanceof Integer) return (int) response;
		else if (response instanceof Long) return (int) (long) response;
		else return -1;
	}

	@SuppressWarnings("UnusedDeclaration")
	public static Builder create(final String packageName) {
		return new Builder(packageName);
	}

	/**
	 * Defaults to "inapp" items and no key. Fields stay package-private so the outer constructor
	 * can read them directly.
	 */
	public static final class Builder {
		final String packageName;
		boolean subscriptionMode = false;
        String publicKey = null;

		private Builder(final String packageName) {
			this.packageName = packageName;
		}

		@SuppressWarnings("UnusedDeclaration")
		public Builder subs() {
			subscriptionMode = true;
			return this;
		}

        @SuppressWarnings("UnusedDeclaration")
        public Builder key(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

		public InAppBillingHelper2 build() {
			return new InAppBillingHelper2(this);
		}
	}

	/**
	 * Built from one purchase JSON string in getPurchases, or rebuilt from a Parcel. PURCHASED,
	 * CANCELED and REFUNDED are the purchaseState values that toString names.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static final class Purchase implements Parcelable {
		public static final int PURCHASED = 0;
		public static final int CANCELED = 1;
		public static final int REFUNDED = 2;

		private static final String JSON_KEY_ORDER_ID = "orderId";
		private static final String JSON_KEY_PACKAGE_NAME = "packageName";
		private static final String JSON_KEY_PRODUCT_ID = "productId";
		private static final String JSON_KEY_PURCHASE_TIME = "purchaseTime";
		private static final String JSON_KEY_PURCHASE_STATE = "purchaseState";
		private static final String JSON_KEY_DEVELOPER_PAYLOAD = "developerPayload";
		private static final String JSON_KEY_AUTO_RENEWING = "autoRenewing";
		private static final String JSON_KEY_PURCHASE_TOKEN = "purchaseToken";

		/**
		 * Android finds a Parcelable's unmarshaller through a public static field named CREATOR.
		 */
		public final static Creator CREATOR = new Creator();

		public static final class Creator implements Parcelable.Creator<Purchase> {
			@Override
			public Purchase createFromParcel(final Parcel parcel) {
				return new Purchase(parcel);
			}

			@Override
			public Purchase[] newArray(final int size) {
				return new Purchase[size];
			}
		}

		/**
		 * Must read in exactly the order writeToParcel writes: one-element boolean array, int
		 * state, long time, then five strings. The array sizes must match the written lengths.
		 */
		private Purchase(final Parcel parcel) {
			final boolean[] booleans = new boolean[1];
			parcel.readBooleanArray(booleans);
			this.mAutoRenewing = booleans[0];
			this.mPurchaseState = parcel.readInt();
			this.mPurchaseTime = parcel.readLong();

			final String[] strings = new String[5];
			parcel.readStringArray(strings);
			this.mOrderId = strings[0];
			this.mPackageName = strings[1];
			this.mProductId = strings[2];
			this.mDeveloperPayload = strings[3];
			this.mPurchaseToken = strings[4];
		}

		/**
		 * getBoolean, getLong, getInt and getString throw JSONException when a key is missing, so
		 * all seven read keys must be present. mOrderId is not read from the JSON; it is always
		 * the four-character string "null".
		 */
		private Purchase(final String jsonPurchaseInfo) throws JSONException {
			final JSONObject json = new JSONObject(jsonPurchaseInfo);
			mAutoRenewing = json.getBoolean(JSON_KEY_AUTO_RENEWING);
			mOrderId = "null";
            mPackageName = json.getString(JSON_KEY_PACKAGE_NAME);
            mProductId = json.getString(JSON_KEY_PRODUCT_ID);
			mPurchaseTime = json.getLong(JSON_KEY_PURCHASE_TIME);
			mPurchaseState = json.getInt(JSON_KEY_PURCHASE_STATE);
			mDeveloperPayload = json.getString(JSON_KEY_DEVELOPER_PAYLOAD);
			mPurchaseToken = json.getString(JSON_KEY_PURCHASE_TOKEN);
		}

		private final boolean mAutoRenewing;
		private final String mOrderId;
		private final String mPackageName;
		private final String mProductId;
		private final long mPurchaseTime;
		private final int mPurchaseState;
		private final String mDeveloperPayload;
		private final String mPurchaseToken;

		@SuppressWarnings("unused")
		public boolean isAutoRenewing() {
			return mAutoRenewing;
		}

		@SuppressWarnings("UnusedDeclaration")
		public String getOrderId() {
			return mOrderId;
		}

		public String getPackageName() {
			return mPackageName;
		}

        @SuppressWarnings("UnusedDeclaration")
		public String getProductId() {
			return mProductId;
		}

		public long getPurchaseTime() {
			return mPurchaseTime;
		}

		public int getPurchaseState() {
			return mPurchaseState;
		}

		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}

		/**
		 * Private, so code outside this class cannot read the token. getPurchases uses it to
		 * reject entries that lack one.
		 */
		private String getPurchaseToken() {
			return mPurchaseToken;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel parcel, @SuppressWarnings("UnusedParameters") final int flags) {
			parcel.writeBooleanArray(new boolean[]{mAutoRenewing});
			parcel.writeInt(mPurchaseState);
			parcel.writeLong(mPurchaseTime);
			parcel.writeStringArray(new String[]{
					mOrderId,
					mPackageName,
					mProductId,
					mDeveloperPayload,
					mPurchaseToken
			});
		}

		@Override
		public String toString() {
			final String purchaseState;
			if (mPurchaseState == PURCHASED) {
				purchaseState = "PURCHASED";
			} else if (mPurchaseState == CANCELED) {
				purchaseState = "CANCELED";
			} else if (mPurchaseState == REFUNDED) {
				purchaseState = "REFUNDED";
			} else {
				purchaseState = "";
			}

			final StringBuilder sb = new StringBuilder();
			final String separator = System.getProperty("line.separator");

			sb.append(separator).append("  Purchase <").append(mProductId);
			sb.append(">: {").append(separator);
			sb.append("    STATUS:\t\t").append(purchaseState).append(separator);
			sb.append("    PURCH TIME:\t\t").append(DATE_FORMAT.format(new Date(mPurchaseTime)));
			sb.append(mAutoRenewing ? " (AUTORENEWING)" : "").append(separator);
			sb.append("    DEV PAYLOAD:\t").append(mDeveloperPayload).append(separator);
			sb.append("    PURCH TOKEN:\t").append(mPurchaseToken).append(separator);
			sb.append("  }").append(separator);

			final String dump = sb.toString();
			// Clearing the builder does not touch dump, which is a separate string.
			sb.setLength(0);
			return dump;
		}

	}

	@SuppressWarnings({"UnusedDeclaration"})
	public static final class SkuDetails implements Parcelable {
		private static final String JSON_KEY_PRODUCT_ID = "productId";
		private static final String JSON_KEY_TYPE = "type";
		private static final String JSON_KEY_PRICE = "price";
		private static final String JSON_KEY_PRICE_AMOUNT_MICROS = "price_amount_micros";
		private static final String JSON_KEY_PRICE_CURRENCY_CODE = "price_currency_code";
		private static final String JSON_KEY_TITLE = "title";
		private static final String JSON_KEY_DESCRIPTION = "description";

		private static final class Creator implements Parcelable.Creator<SkuDetails> {
			@Override
			public SkuDetails createFromParcel(final Parcel parcel) {
				return new SkuDetails(parcel);
			}

			@Override
			public SkuDetails[] newArray(final int size) {
				return new SkuDetails[size];
			}
		}

		private static final Creator CREATOR = new Creator();

		private final String mProductId;
		private final String mType;
		private final String mPrice;
		private final String mPriceAmountMicros;
		private final String mPriceCurrencyCode;
		private final String mTitle;
		private final String mDescription;

		// Reads the seven strings in the same order writeToParcel writes them; the array size must
		// match.
		private SkuDetails(final Parcel parcel) {
			final String[] strings = new String[7];
			parcel.readStringArray(strings);
			this.mProductId = strings[0];
			this.mType = strings[1];
			this.mPrice = strings[2];
			this.mPriceAmountMicros = strings[3];
			this.mPriceCurrencyCode = strings[4];
			this.mTitle = strings[5];
			this.mDescription = strings[6];
		}

		// Called by getSkuDetails once for each DETAILS_LIST entry.
		private SkuDetails(final String jsonResponse) throws JSONException {
			final JSONObject json = new JSONObject(jsonResponse);
			mProductId = json.getString(JSON_KEY_PRODUCT_ID);
			mType = json.getString(JSON_KEY_TYPE);
			mPrice = json.getString(JSON_KEY_PRICE);
			mPriceAmountMicros = json.getString(JSON_KEY_PRICE_AMOUNT_MICROS);
			mPriceCurrencyCode = json.getString(JSON_KEY_PRICE_CURRENCY_CODE);
			mTitle = json.getString(JSON_KEY_TITLE);
			mDescription = json.getString(JSON_KEY_DESCRIPTION);
		}

		public String getProductId() {
			return mProductId;
		}

		public String getType() {
			return mType;
		}

		public String getPrice() {
			return mPrice;
		}

		public String getPriceAmountMicros() {
			return mPriceAmountMicros;
		}

		public String getPriceCurrencyCode() {
			return mPriceCurrencyCode;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getDescription() {
			return mDescription;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel parcel, @SuppressWarnings("UnusedParameters") final int flags) {
			parcel.writeStringArray(new String[]{
					mProductId,
					mType,
					mPrice,
					mPriceAmountMicros,
					mPriceCurrencyCode,
					mTitle,
					mDescription
			});
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			final String separator = System.getProperty("line.separator");

			sb.append(separator).append("  SkuDetails\t<").append(mProductId).append(" (").append(mType);
			sb.append(")>: {").append(separator);
			sb.append("    TITLE:\t").append(mTitle).append(separator);
			sb.append("    DESCR:\t").append(mDescription).append(separator);
			sb.append("    PRICE:\t").append(mPrice).append(", ").append(mPriceAmountMicros).append(", ");
			sb.append(mPriceCurrencyCode).append(separator);
			sb.append("  }").append(separator);

			final String dump = sb.toString();
			sb.setLength(0);
			return dump;
		}
	}
}
