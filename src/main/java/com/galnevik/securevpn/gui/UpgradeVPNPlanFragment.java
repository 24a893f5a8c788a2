/*
 * Shows the subscription purchase screen. It forwards the monthly, annual and trial buttons to the
 * hosting activity's Callbacks, and it fills in live prices on a background thread. onAttach must
 * run first: it binds the host as Callbacks and reads the promo key, token and splash flag from
 * the arguments that newInstance writes. onCreateView inflates the layout and wires the clicks. It
 * then starts a thread that queries the two subscription SKUs and posts the result back to the
 * main thread, which sets the price labels, the discount text and the price fields later used by
 * the terms dialog. onDetach swaps in a no-op Callbacks, so clicks after detachment do nothing.
 */
package com.galnevik.securevpn.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitro.vpn.R;
import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.securevpn.Application;
import com.galnevik.securevpn.PreferencesManager;
import com.galnevik.securevpn.billing.Subscriptions;

import java.util.Currency;
import java.util.Locale;

public class UpgradeVPNPlanFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String ARG_PROMO_KEY = "promo";
    private static final String ARG_TOKEN = "token";
    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public static interface Callbacks {
        public void onMonthlyClicked();
        public void onAnnualClicked();
        public void onUpgradeOptionsClicked();
    }

    public static final String TAG = "Upgrade VPN Plan Fragment";
    /**
     * Boolean argument key; when true, onCreateView shows the splash-only button and image.
     * newInstance never sets it, so callers must add it to the arguments themselves.
     */
    public static final String CREATE_CASE_KEY = "crt_case";

    /**
     * Starts as the no-op implementation, so a click before onAttach or after onDetach calls
     * nothing instead of dereferencing null.
     */
    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    private boolean isSplashCase = false;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    private static final class DummyCallbacks implements Callbacks {

        @Override
        public void onMonthlyClicked() {
        }

        @Override
        public void onAnnualClicked() {
        }

        @Override
        public void onUpgradeOptionsClicked() {
        }
    }

    /**
     * These stay -1 and null when the arguments lack the matching key.
     */
    private int mPromoKey = -1;
    private String mToken = null;


    
    /**
     * Each holds an amount with two decimals followed by the currency symbol. They are set on the
     * main thread once SKU details arrive, read by the terms dialog, and null until then.
     */
    private String monthlyPriceStr;
	private String annualPriceStr;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UpgradeVPNPlanFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails fast when the host does not implement Callbacks, so the cast below cannot
            // throw ClassCastException.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        mPreferences = ((Application) activity.getApplication()).getPreferences();
        
        if (getArguments() != null) {
            // Each value is replaced only when its key is present; otherwise the field keeps its
            // default.
            mPromoKey = getArguments().containsKey(ARG_PROMO_KEY) ? getArguments().getInt(ARG_PROMO_KEY) : mPromoKey;
            mToken = getArguments().containsKey(ARG_TOKEN) ? getArguments().getString(ARG_TOKEN) : mToken;
            isSplashCase = getArguments().getBoolean(CREATE_CASE_KEY, false);
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference, so a detached fragment cannot call into it.
        mCallbacks = DUMMY_CALLBACKS;
        mPreferences = null;
        super.onDetach();
    }

	@SuppressLint("InlinedApi")
	@Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against
        // container.
        final View rootView = inflater.inflate(R.layout.layout_purchase, null);
        rootView.findViewById(R.id.textview_terms).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // The terms text takes the monthly price, then the annual one. If the billing
                // query has not finished yet, both are still null.
                String msg = String.format(getString(R.string.terms), monthlyPriceStr, annualPriceStr);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vpnapp.example/privacy-policy")));
                            }
                        });
                builder.create().show();
			}
		});


        rootView.findViewById(R.id.buy_monthly_subs).setOnClickListener(this);
        rootView.findViewById(R.id.buy_annual_subs).setOnClickListener(this);
        rootView.findViewById(R.id.button_purchase_trial).setOnClickListener(this);
        // Splash mode adds a button that leads to the upgrade options, shows an extra image and
        // removes the container's top padding.
        if (isSplashCase) {
            View vStartAds = rootView.findViewById(R.id.button_splash_ads);
            vStartAds.setVisibility(View.VISIBLE);
            vStartAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onUpgradeOptionsClicked();
                }
            });
            rootView.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.purchase_container);
            linearLayout.setPadding(linearLayout.getPaddingLeft(), 0, linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());
            // The cast requires the container's layout params to be FrameLayout params, which
            // means its parent in layout_purchase is a FrameLayout.
            linearLayout.setLayoutParams((FrameLayout.LayoutParams)linearLayout.getLayoutParams());
        }
        
        getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
        
        // Created on the thread running onCreateView, which is the main thread, so runnables
        // posted to it run where views may be touched.
        final Handler handler = new Handler();
        // The SKU lookup runs off the main thread; only its result is handed back through the
        // handler.
        Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is read with index 0 as the annual SKU and index 1 as the monthly
				// one, matching the order in which the product IDs are passed.
				final InAppBillingHelper2.SkuDetails[] skus = Subscriptions.getSubscriptions2(getActivity(), getString(R.string.annual_subs), getString(R.string.monthly_subs));
				handler.post(new Runnable() {
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void run() {
						
						// The fragment may have been detached while the query ran. In that case
						// there is no activity for toasts, strings or back navigation, so the
						// result is dropped.
						if (getActivity() == null) return;
						
						// A null result shows a short notice and leaves the screen by simulating a
						// back press.
						if (skus == null) {
							Toast.makeText(getActivity(), "Subscriptions unavailable", Toast.LENGTH_SHORT).show();
							getActivity().onBackPressed();
							return;
						}
						// Prices arrive as strings in micro-units, so 4990000 means 4.99 in the
						// SKU's currency.
						long monthlyAmount = Long.parseLong(skus[1].getPriceAmountMicros());
						long yearlyAmount = Long.parseLong(skus[0].getPriceAmountMicros());
						
						Currency currencyYearly = Currency.getInstance(skus[0].getPriceCurrencyCode());
						Currency currencyMonthly = Currency.getInstance(skus[1].getPriceCurrencyCode());
						// Spreads the annual price over 12 months: dividing micros by 12,000,000
						// gives the per-month amount, so 48,000,000 becomes 4.00. Locale.US forces
						// a dot as the decimal separator.
						String monthlyPriceInYearlyStr = String.format(Locale.US, "%.2f", yearlyAmount / 12000000f) + " " + currencyYearly.getSymbol();
						annualPriceStr = String.format(Locale.US, "%.2f", yearlyAmount / 1000000f) + " " + currencyYearly.getSymbol();
						monthlyPriceStr = String.format(Locale.US, "%.2f", monthlyAmount / 1000000f) + " " + currencyMonthly.getSymbol();
						// Expresses the annual cost as a whole percentage of twelve monthly
						// payments, truncated by long division. Annual 48,000,000 and monthly
						// 5,000,000 give 4,800,000,000 / 60,000,000 = 80, so the saving shown is
						// 100 - 80 = 20.
						long yearlyOnMonth = yearlyAmount * 100 / (monthlyAmount * 12);
						String cost = getString(R.string.purchase_economy, 100 - yearlyOnMonth);
						((TextView) rootView.findViewById(R.id.buy_monthly_subs)).setText(getString(R.string.purchase_monthly, monthlyPriceStr));
						((TextView) rootView.findViewById(R.id.buy_annual_subs)).setText(getString(R.string.purchase_yearly, annualPriceStr));
						String totaly = getString(R.string.purchase_totaly, monthlyPriceInYearlyStr);
						// Below Lollipop the saving is written into the subtitle, in parentheses
						// before each '|' marker, and the separate discount and offer views are
						// hidden. On Lollipop and later those views show the saving instead.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							totaly = totaly.replace("|", " (" + cost + ")|");
						}
						((TextView) rootView.findViewById(R.id.purchase_subtitle2)).setText(totaly);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							((TextView) rootView.findViewById(R.id.purchase_discount)).setVisibility(View.GONE);
							((TextView) rootView.findViewById(R.id.purchase_offer)).setVisibility(View.GONE);
						}
						((TextView) rootView.findViewById(R.id.purchase_discount)).setText(cost);
					}
				});
			}
		});
        
        t.start();
        
        // Paired with makeTranslucent in onDestroyView.
        GuiUtils.makeOpaque(rootView);
        
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        View view = getView();
        // getView() still returns the view here because super.onDestroyView has not run yet, so
        // the makeOpaque change can be reverted on the same view.
        GuiUtils.makeTranslucent(view);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Only the three purchase buttons are registered with this listener, and any other id
        // falls through with no action. The trial button leads to the upgrade-options callback,
        // not to a purchase.
        switch (v.getId()) {
            case R.id.buy_annual_subs:
                mCallbacks.onAnnualClicked();
                break;
            case R.id.buy_monthly_subs:
                mCallbacks.onMonthlyClicked();
                break;
            case R.id.button_purchase_trial:
                mCallbacks.onUpgradeOptionsClicked();
                break;
        }
    }

	/**
	 * Obtained from the Application in onAttach and cleared in onDetach, so it is set only while
	 * the fragment is attached.
	 */
	private PreferencesManager mPreferences = null;

    /**
     * Stores the promotion key and token as arguments, so they survive fragment re-creation and
     * are read back in onAttach.
     */
    public static final UpgradeVPNPlanFragment newInstance(int promotionKey, String token) {
        final UpgradeVPNPlanFragment fragment = new UpgradeVPNPlanFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_PROMO_KEY, promotionKey);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }
}
