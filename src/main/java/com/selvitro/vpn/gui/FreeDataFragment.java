/*
 * Builds the free-traffic screen from a FreeTraffOptions object. The object comes from saved state
 * when present, otherwise from the arguments, and is saved again in onSaveInstanceState. Each of
 * the rate, fb and twitter rows either becomes clickable, or shows a check mark when the option
 * says that traffic was already obtained. A clickable row confirms in a dialog, then sends its
 * REQ_TYPE code to the hosting activity. A contacts row opens ContactListFragment with the token
 * argument unless contacts are off or the activity reports an invite already sent.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;
import com.galnevik.securevpn.ServDataExchanger;

public class FreeDataFragment extends Fragment {
	
/**
 * Request codes sent to the listener, one for each row.
 */
public static final int REQ_TYPE_RATE = 4545;
public static final int REQ_TYPE_FB = 4546;
public static final int REQ_TYPE_TW = 4547;

public static final String OPTION_KEY = "optkey";
public static final String TOKEN_KEY = "token";

private OnRequstFreeTraffic mTrafReqListener;
private ServDataExchanger.FreeTraffOptions mTraffOptions;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires MainActivity, which must implement OnRequstFreeTraffic; onCreateView
		// also casts the activity to call isInviteSent.
		mTrafReqListener = (MainActivity) activity;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence so the options stored in onSaveInstanceState survive
		// recreation; on first creation getArguments must be non-null.
		if(savedInstanceState != null){
			mTraffOptions = savedInstanceState.
					getParcelable(OPTION_KEY);
		}else{
			mTraffOptions = getArguments().
					getParcelable(OPTION_KEY);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(OPTION_KEY, mTraffOptions);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	View rootView=	inflater.inflate(R.layout.fragment_free_traffic, null);
	View contactsContainer = rootView.findViewById(R.id.free_traf_contacts_container);
	// The invite check runs only when the view is built, so sending an invite does not hide an
	// already shown row until the view is recreated.
	if(!mTraffOptions.showContacts ||((MainActivity) getActivity()).isInviteSent()){
		contactsContainer.setVisibility(View.GONE);
	}else{
		contactsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Bundle args = new Bundle();
	        	// The token is read at click time and passed under the literal key "token", the
	        	// same string as TOKEN_KEY.
	        	args.putString("token", getArguments().getString(TOKEN_KEY));
	        	Fragment f = new ContactListFragment();
	        	f.setArguments(args);
				// Replacing main_container and adding to the back stack lets Back return to this
				// screen.
				getActivity().getSupportFragmentManager().
				beginTransaction().
				replace(R.id.main_container, f).
				setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
				addToBackStack("contacts").
				commit();
			}
		});
	}
	
	// All three rows follow the same pattern. When the flag is false, a click shows a confirmation
	// whose Continue button sends the row's code. When it is true, the value text is cleared and a
	// check icon drawn at its start instead, with no click listener.
	if(!mTraffOptions.isRateTrafBrought){
		rootView.findViewById(R.id.free_traf_rate_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				new AlertDialog.Builder(getActivity()).
				setMessage(R.string.traf_add_notif).
				setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request is sent before dismissing; the dialog has no negative
						// button, so closing it any other way sends nothing.
						mTrafReqListener.onSendFreeTrafRerq(REQ_TYPE_RATE);
						dialog.dismiss();						
					}
				}).
				create().
				show();
			}
		});
	}else{
		TextView stored = (TextView)rootView.findViewById(R.id.free_traf_rate_val);
		stored.setText("");
		stored.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
	}
	
	if(!mTraffOptions.isFbTrafrought){
		
		rootView.findViewById(R.id.free_traf_fb_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).
				setMessage(R.string.traf_add_notif).
				setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTrafReqListener.onSendFreeTrafRerq(REQ_TYPE_FB);
						dialog.dismiss();
					}
				}).
				create().
				show();
			
			}
		});
	}else{
		TextView stored = (TextView)rootView.findViewById(R.id.free_traf_fb_val);
		stored.setText("");
		stored.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
	}
	
	if(!mTraffOptions.isTwTrafrought){
		
		rootView.findViewById(R.id.free_traf_twitter_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).
				setMessage(R.string.traf_add_notif).
				setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTrafReqListener.onSendFreeTrafRerq(REQ_TYPE_TW);
						dialog.dismiss();
					}
				}).
				create().
				show();
			}
			
			
			
		});
	}else{
		TextView stored = (TextView)rootView.findViewById(R.id.free_traf_twitter_val);
		stored.setText("");
		stored.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
	}
	
	return rootView;
	}
	
	public interface OnRequstFreeTraffic{
		public void onSendFreeTrafRerq(int type);
	}
	public interface OnInviteSentCkeck{
		public boolean isInviteSent();
		void inviteIsSent();
	}
}
