/*
 * Shows the unsafe-apps warning, with a count of applications from
 * MainActivity.getApplicationCount as its title and an apply button that asks the host to connect
 * through MainFragment.ConnectBtnClickListener. The listener is taken from the host during attach.
 * The two onAttach overloads split the work, so it is assigned once whether the platform calls the
 * Activity version or the Context version.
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
import android.widget.TextView;

import com.selvitro.vpn.R;
import com.galnevik.securevpn.gui.GuiUtils;
import com.galnevik.securevpn.gui.MainActivity;
import com.galnevik.securevpn.gui.MainFragment;

public class UnsafeApps extends Fragment {

    static final String TAG = UnsafeApps.class.getName();

    private MainFragment.ConnectBtnClickListener mConnectListener;
    
    public UnsafeApps() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Below API 23 only this overload runs, and it assigns the listener. From API 23 on, it is
        // reached through super.onAttach(Context) and returns early, because onAttach(Context)
        // assigns the listener right after.
        onAttachHoneycomb(activity);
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
        // This cast throws if the host does not implement the listener.
        mConnectListener = (MainFragment.ConnectBtnClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_unsafeapps, null);
        
        
        TextView titleText = ((TextView) root.findViewById(R.id.fragment_unsafeapps_title));
        // The count is converted to text explicitly, because an int passed to setText would be
        // taken as a string resource id.
        titleText.setText(Integer.toString(MainActivity.getApplicationCount(getActivity())));

        ((TextView) root.findViewById(R.id.fragment_unsafeapps_apply_btn)).setOnClickListener(new View.OnClickListener() {
			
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
        GuiUtils.makeTranslucent(view);
        super.onDestroyView();
    }
}
