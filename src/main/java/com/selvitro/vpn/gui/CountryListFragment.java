/*
 * Shows the servers from the argument map as a list sorted by num, marks the current one and
 * reports a chosen server to the hosting activity. onCreate must read the arguments before
 * onCreateView builds the adapter, because the adapter's constructor looks up the current name in
 * that map. A click on a premium server while the user is not premium only opens the upgrade
 * dialog. Any other click updates both the fragment's name and the adapter's num, redraws the
 * list, then notifies the listener.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;
import com.selvitro.vpn.ServAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CountryListFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String IS_PREMIUM_KEY = "ispremium"; 
	public static final String SERVERS_DESCR_KEY = "srvdescr";
	public static final String CURRENT_COUNTY_KEY = "current";
	
	private HashMap<String, ServAnswer.ServerDescription> mServsDescr;
	/**
	 * Name of the selected server, used as a key into mServsDescr; the adapter keeps the matching
	 * num separately.
	 */
	private String mCurrent;
	private OnServerSelectedListener mSelectedListener;
	private boolean mIsPremium;
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is cast to MainActivity, so hosting this fragment in any other activity
		// throws ClassCastException; MainActivity must implement OnServerSelectedListener.
		mSelectedListener = (MainActivity) activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, and the unchecked cast expects a HashMap with
		// ServerDescription values under this key.
		mServsDescr = (HashMap<String, ServAnswer.ServerDescription>) getArguments().getSerializable(SERVERS_DESCR_KEY);
		mCurrent = getArguments().getString(CURRENT_COUNTY_KEY);
		mIsPremium = getArguments().getBoolean(IS_PREMIUM_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_serverslist, null);
		ListView lv = (ListView) root.findViewById(R.id.servers_list);
		lv.setAdapter(new CountriesAdapter());
		lv.setOnItemClickListener(this);
		return root;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ServAnswer.ServerDescription c = (ServAnswer.ServerDescription) parent.getAdapter().getItem(position);
		// A premium server picked by a non-premium user leaves the selection unchanged; only the
		// upgrade prompt appears.
		if(c.accessLevel == ServAnswer.ServerDescription.PREMIUM_LEVEL && !mIsPremium){
			    showPremiumServerDlg();
		}else{
				// Both copies of the selection change together: the name goes to the listener, and
				// the num is what getView compares against row positions, so notifyDataSetChanged
				// moves the check mark.
				mCurrent = c.name;
				((CountriesAdapter) parent.getAdapter()).mCurrent = c.num;
				((CountriesAdapter) parent.getAdapter()).notifyDataSetChanged();
				mSelectedListener.onServerSelected(mCurrent);
		}
		
	}

	public interface OnServerSelectedListener{
		public void onServerSelected(String srvName);
		void onShowUpgradeTable();
	}
	
	private void showPremiumServerDlg(){
			new AlertDialog.Builder(getActivity()).
			setMessage(R.string.premium_server_update_dlg).
			setPositiveButton(R.string.premium_server_update_dlg_pos_btn, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					mSelectedListener.onShowUpgradeTable();
				}
			}).
			setNegativeButton(R.string.premium_server_update_dlg_neg_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			}).
			show();
	}
	
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_TEXT = "name";
	final String ATTRIBUTE_NAME_CHECKED = "checked";
	class CountriesAdapter extends BaseAdapter{
		
		private LayoutInflater lInflater;
		int mCurrent = 0;
		private ArrayList<ServAnswer.ServerDescription> mServers;
		

		 public CountriesAdapter() {
		 // If the current name is not in the map, get returns null and this throws
		 // NullPointerException, so the argument must name an existing server.
		 this.mCurrent = mServsDescr.get(CountryListFragment.this.mCurrent).num;
		 mServers = new ArrayList<ServAnswer.ServerDescription>(mServsDescr.values());
		 Collections.sort(mServers, new ServerDescriptionComparator());
		 lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		}

		 @Override
		 public int getCount() {
		 return mServers.size();
		 }

		 @Override
		 public Object getItem(int position) {
		 return mServers.get(position);
		 }

		 @Override
		 public long getItemId(int position) {
		 return position;
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
		 // используем созданные, но не используемые view
			ViewHolder vHolder;
			View view;
		 // Rows are recycled: a new row caches its three child views in a ViewHolder stored as its
		 // tag, and a reused row takes them back from the tag instead of searching again.
		 if (convertView == null) {	 
			 vHolder = new ViewHolder();	
			 view = lInflater.inflate(R.layout.item_countislist, parent, false);
			 vHolder.flag = (ImageView) view.findViewById(R.id.country_flag_img);
			 vHolder.name = (TextView) view.findViewById(R.id.country_name);
			 vHolder.selected = (ImageView) view.findViewById(R.id.country_selected_img);
			 view.setTag(vHolder);
		 }else{
			 vHolder = (ViewHolder) convertView.getTag();
			 view = convertView;
		 }
		  
		 ServAnswer.ServerDescription cd = (ServAnswer.ServerDescription) getItem(position);
		 vHolder.name.setText(cd.name);
		 
		 Picasso.with(getActivity()).load(cd.flagName).into(vHolder.flag);		
		 
		 // The check mark goes on the row whose position equals the stored num, so num 2 marks the
		 // third row of the sorted list. Other rows clear the image because a recycled row may
		 // still show it.
		 if(position == mCurrent){
			 vHolder.selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_check_active));
		 }else{
			 vHolder.selected.setImageDrawable(null);
		 }
		 
		 return view;
		 }

		 class ViewHolder{
			 TextView name;
			 ImageView flag;
			 ImageView selected;
		 }

		}
	
	private class ServerDescriptionComparator implements Comparator<ServAnswer.ServerDescription>{

		@Override
		public int compare(ServAnswer.ServerDescription lhs, ServAnswer.ServerDescription rhs) {
			// Ascending by num; for nums 3 and 1 this returns 2, so 1 sorts first.
			return lhs.num - rhs.num;
		}
		
	}
}
