/*
 * Shows the blocked-sites warning screen, whose apply button asks the host to start the connection
 * through MainFragment.ConnectBtnClickListener. The host is captured as that listener during
 * attach. The work is split across two onAttach overloads, so the listener is assigned once on
 * every API level.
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
import com.galnevik.securevpn.gui.MainFragment;

public class BlockedSites extends Fragment {

    static final String TAG = BlockedSites.class.getName();

    private MainFragment.ConnectBtnClickListener mConnectListener;
    
    public BlockedSites() {
    }

    @Override
    public void onAttach(Activity activity) {
        // From API 23 the framework calls onAttach(Context), whose base version in turn calls this
        // method, and the listener is assigned there. So this overload assigns it only on older
        // versions.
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
        // Throws ClassCastException if the host context does not implement the listener.
        mConnectListener = (MainFragment.ConnectBtnClickListener) context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_blockedsites, null);
        
        ((TextView) root.findViewById(R.id.fragment_blockedsites_apply_btn)).setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
				mConnectListener.onConnectBtnClicked();
			}
		});
        
        // Paired with makeTranslucent in onDestroyView, which runs while getView() still returns
        // this view.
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
