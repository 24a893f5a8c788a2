/*
 * Shows the account profile screen: plan, access and data text come from fragment arguments, and
 * the upgrade button is hidden for premium accounts. newInstance packs these values into a Bundle
 * and adds the fragment to a container on the back stack. onCreate copies the arguments into
 * fields before onCreateWidgets puts them into the views. Button clicks reach onClickWidget, which
 * forwards them to the host activity through Callbacks. The host is attached in
 * onAttachedToContext and replaced by a no-op implementation in onDetach.
 */
package com.galnevik.securevpn.gui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvitro.vpn.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ProfileFragment extends BaseLoaderFragment {

    public static final String TAG = ProfileFragment.class.getName();

    /**
     * Bundle keys written by newInstance and read back in onCreate; if one side changes and the
     * other does not, the value is lost and the field keeps its default.
     */
    private static final String ARG_VPN_PLAN = "plankey";
    private static final String ARG_VPN_ACCESS = "accesskey";
    private static final String ARG_VPN_DATA = "datakey";
    private static final String ARG_TOKEN = "tokenkey";
    private static final String ARG_PREMIUM = "ispremium";

    /**
     * Must be implemented by the host activity; onClickWidget maps each recognized button id to
     * one of these methods.
     */
    public interface Callbacks {
        void onUpgradeOptionsButtonClicked();
        void onUpgradeVPNPlanClicked();
        void onConnectMoreDevicesButtonClicked();
        void onFreeMegabytesButtonClicked();
        void onSupportButtonClicked();
    }

    /**
     * A dummy implementation of the {@link Callbacks}.
     */
    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    /**
     * Every method is empty, so a click that arrives while no host is attached does nothing
     * instead of dereferencing null.
     */
    private static final class DummyCallbacks implements Callbacks {

        @Override
        public final void onUpgradeOptionsButtonClicked() {
        }

        @Override
        public final void onUpgradeVPNPlanClicked() {
        }

        @Override
        public final void onConnectMoreDevicesButtonClicked() {
        }

        @Override
        public final void onFreeMegabytesButtonClicked() {
        }

        @Override
        public final void onSupportButtonClicked() {
        }
    }

    /**
     * Starts as the no-op instance, is set to the host in onAttachedToContext, and goes back to
     * the no-op instance in onDetach.
     */
    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    private final DateFormat mTimerDateFormatWithColon = new SimpleDateFormat(
            "mm:ss", Locale.getDefault());
    private final DateFormat mTimerDateFormat = new SimpleDateFormat(
            "mm ss", Locale.getDefault());
    private final Date mTimerDate = new Date();
    private TextView mUpgradeButton = null;
    private TextView mSupportButton = null;
    private TextView mVpnAccessTextView = null;

    /**
     * Filled in onCreate from the arguments; until then the strings are null and mPremium is
     * false.
     */
    private String mVpnPlan = null;
    private String mVpnAccess = null;
    private String mVpnData = null;
    private String mToken = null;
    private boolean mPremium = false;

    DateFormat formatter1 = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    DateFormat formatter2 = new SimpleDateFormat("mm ss", Locale.ENGLISH);
    Date date = new Date();

    /**
     * Depends on onCreate having already filled the fields, because the plan, access and data
     * views are set from them here; with no arguments they show null text.
     */
    @Override
    protected final void onCreateWidgets(View fragmentView, View.OnClickListener clicker) {
        super.onCreateWidgets(fragmentView, clicker);

        mUpgradeButton = (TextView)fragmentView.findViewById(R.id.upgrade_btn);
        mSupportButton = (TextView)fragmentView.findViewById(R.id.support_req_btn);

        mUpgradeButton.setOnClickListener(clicker);
        mSupportButton.setOnClickListener(clicker);
        TextView planTxt = ((TextView) fragmentView.findViewById(R.id.profile_vpn_plan_val));
        planTxt.setText(mVpnPlan);
        mVpnAccessTextView = (TextView) fragmentView.findViewById(R.id.profile_vpn_access_val);
        mVpnAccessTextView.setText(mVpnAccess);
        ((TextView) fragmentView.findViewById(R.id.profile_vpn_data_val)).setText(mVpnData);
        // A premium account (mPremium true) gets GONE, so the upgrade button takes no space;
        // otherwise it is VISIBLE.
        mUpgradeButton.setVisibility(mPremium ? View.GONE : View.VISIBLE);
    }

    /**
     * Detaches the click listeners and drops the view references before the base teardown; it
     * dereferences the buttons, so onCreateWidgets must have run first.
     */
    @Override
    protected final void onDestroyWidgets() {
        mVpnAccessTextView = null;

        mSupportButton.setOnClickListener(null);
        mUpgradeButton.setOnClickListener(null);
        mSupportButton = null;
        mUpgradeButton = null;

        super.onDestroyWidgets();
    }

    @Override
    protected final void onAttachedToContext(Context context) {
        super.onAttachedToContext(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public final void onDetach() {
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = DUMMY_CALLBACKS;
        super.onDetach();
    }

    @Override
    protected final void onCreate(Context context, Bundle arguments,
                                  Bundle savedInstanceState) {
        super.onCreate(context, arguments, savedInstanceState);
        // The current field value is the fallback, so a missing key leaves the field unchanged
        // (null for strings, false for premium); arguments itself must be non-null.
        mVpnPlan = arguments.getString(ARG_VPN_PLAN, mVpnPlan);
        mVpnAccess = arguments.getString(ARG_VPN_ACCESS, mVpnAccess);
        mVpnData = arguments.getString(ARG_VPN_DATA, mVpnData);
        mToken = arguments.getString(ARG_TOKEN, mToken);
        mPremium = arguments.getBoolean(ARG_PREMIUM, mPremium);
    }

    @Override
    protected final void onClickWidget(int viewId) {
        super.onClickWidget(viewId);

        // An id that matches none of the four cases is logged with Log.wtf and triggers no
        // callback.
        switch (viewId) {
            case R.id.upgrade_options_btn:
                mCallbacks.onUpgradeOptionsButtonClicked();
                break;
            case R.id.upgrade_btn:
                mCallbacks.onUpgradeVPNPlanClicked();
                break;
            case R.id.free_mb_btn:
                mCallbacks.onFreeMegabytesButtonClicked();
                break;
            case R.id.support_req_btn:
                mCallbacks.onSupportButtonClicked();
                break;
            default:
                Log.wtf(TAG, "What the widget?");
                break;
        }
    }

    /**
     * Builds the argument Bundle and attaches it with withArguments, then adds the fragment under
     * TAG with an open transition. The fragment is added to the back stack, so Back removes it.
     * commit() only schedules the transaction, so the fragment is returned before it is attached.
     */
    public static final ProfileFragment newInstance(FragmentManager fm,
                                                    int containerViewId, String vpnPlan, String vpnAccess,
                                                    String vpnData, String token, boolean isPremium) {
        Bundle args = new Bundle();
        args.putString(ARG_VPN_PLAN, vpnPlan);
        args.putString(ARG_VPN_ACCESS, vpnAccess);
        args.putString(ARG_VPN_DATA, vpnData);
        args.putString(ARG_TOKEN, token);
        args.putBoolean(ARG_PREMIUM, isPremium);

        ProfileFragment profileFragment = (ProfileFragment) new ProfileFragment().withArguments(
                args);

        fm.beginTransaction()
                .add(containerViewId, profileFragment, TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null).commit();

        return profileFragment;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.nup_bg_window;
    }

    /**
     * The view handed to onCreateWidgets must contain upgrade_btn, support_req_btn and the three
     * profile value ids, because each lookup result is used without a null check.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_profile;
    }
}
