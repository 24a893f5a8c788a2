/*
 * Shows the plan, access and data values passed in the fragment arguments and forwards button
 * clicks to the host MainActivity. The upgrade button is hidden when PREMIUM_KEY is true. The
 * support button only notifies the host.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;

public class ProfileFragment extends Fragment {

    /**
     * Argument keys the caller fills before showing the fragment. A missing string key gives null,
     * and the text view then shows empty text.
     */
    static final String TOKEN_KEY = "tokenkey";
    static final String PREMIUM_KEY = "ispremium";
    static final String VPN_PLAN_KEY = "plankey";
    static final String VPN_ACCESS_KEY = "accesskey";
    static final String VPN_DATA_KEY = "datakey";

    private OnSendSupportReqListener mReqListener;
    private TextView mConnectMoreDevsBtn;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException. It is stored as
        // OnSendSupportReqListener, so MainActivity implements that interface.
        mReqListener = (MainActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup cont, final Bundle data){

        final View v = inflater.inflate(R.layout.fragment_profile, null);
        v.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onUpgradeVPNPlanClicked(getArguments().getString(TOKEN_KEY), 0);
            }
        });
        // getBoolean gives false for a missing key, so the button shows unless the premium flag is
        // set to true.
        v.findViewById(R.id.upgrade_btn).setVisibility(getArguments().getBoolean(PREMIUM_KEY) ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.profile_vpn_plan_val)).setText(getArguments().getString(VPN_PLAN_KEY));
        ((TextView) v.findViewById(R.id.profile_vpn_access_val)).setText(getArguments().getString(VPN_ACCESS_KEY));
        ((TextView) v.findViewById(R.id.profile_vpn_data_val)).setText(getArguments().getString(VPN_DATA_KEY));

        final TextView sendReqBtn = (TextView) v.findViewById(R.id.support_req_btn);
        sendReqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent here. The host decides what happens next.
                mReqListener.onSendRequestClicked();
            }
        });

        return v;
    }

    public interface OnSendSupportReqListener {
        void onSendRequestClicked();
        void onOpenRequestForm();
    }
}
