/*
 * Shows the unsafe-network warning: an icon chosen by the current connection type, a title naming
 * the network, and an apply button that asks the host to connect through
 * MainFragment.ConnectBtnClickListener. The listener is taken from the host during attach. The two
 * onAttach overloads divide the work, so it is assigned once on both older and newer API levels.
 */
package com.galnevik.securevpn.gui.secwarn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitro.vpn.R;
import com.galnevik.securevpn.gui.Connectivity;
import com.galnevik.securevpn.gui.GuiUtils;
import com.galnevik.securevpn.gui.MainActivity;
import com.galnevik.securevpn.gui.MainFragment;

public class UnsafeWifi extends Fragment {

    private MainFragment.ConnectBtnClickListener mConnectListener;

    public UnsafeWifi() {
    }

    @Override
    public void onAttach(Activity activity) {
        onAttachHoneycomb(activity);
        // From API 23 the platform enters through onAttach(Context). That path reaches this method
        // through super.onAttach and assigns the listener itself afterwards, so here it returns
        // early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;
        onAttachInternal(activity);
    }

    @Override
    public void onAttach(Context context) {
        onAttachMarshmallow(context);
        onAttachInternal(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final void onAttachHoneycomb(Activity activity) {
        super.onAttach(activity);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private final void onAttachMarshmallow(Context context) {
        super.onAttach(context);
    }

    private final void onAttachInternal(Context context) {
        // Throws ClassCastException when the host lacks the listener interface.
        mConnectListener = (MainFragment.ConnectBtnClickListener) context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_unsafewifi, null);

        ImageView titleImage = ((ImageView) root.findViewById(R.id.fragment_unsafewifi_title));
        // A Wi-Fi connection gets the Wi-Fi icon; whenever isConnectedWifi is false, the
        // mobile-data icon is used.
        if (Connectivity.isConnectedWifi(getActivity())) {
        	titleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_wifi_unsafe_big));
        } else {
        	titleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_3g_unsafe_big));
        }
        
        TextView titleText = ((TextView) root.findViewById(R.id.fragment_unsafeapps_title_text));
        // The leading space, and the space between the network name and the localized suffix, are
        // part of the title text.
        titleText.setText(" " + MainActivity.getNetworkName(getActivity()) + " " + getString(R.string.unsafe_wifi_title));
        
        ((TextView) root.findViewById(R.id.fragment_unsafewifi_apply_btn)).setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
				mConnectListener.onConnectBtnClicked();
			}
		});
        
        GuiUtils.makeOpaque(root);
        
        return root;
    }

    @Override
    public final void onDestroyView() {
        View view = getView();
        // getView() is read before super.onDestroyView, so the makeOpaque change from onCreateView
        // can be reverted on the same view.
        GuiUtils.makeTranslucent(view);
        super.onDestroyView();
    }
}
