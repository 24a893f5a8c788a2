/*
 * Shows one of three alert dialogs, chosen by the fragment tag that a static show method passes to
 * FragmentManager. Each show method stores its integer in the argument bundle, and onAttach reads
 * it back according to the tag. onCreate creates the DialogListener, and onCreateDialog then
 * builds the dialog for that tag with the listener on its button. Button clicks reach the private
 * onClick, which calls the activity's Callbacks method for the tag. mDialog holds the live dialog
 * so events from a dismissed one are ignored, and detaching swaps in no-op callbacks.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvitro.vpn.R;

import java.lang.ref.WeakReference;

/**
 * A fragment to handle alert dialogs. 
 */
public final class DialogFragment extends android.support.v4.app.DialogFragment {
	
    private static final String TAG = "Dialog Fragment";
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface Callbacks {
		/**
		 * Called to notify parent activity that the positive button was clicked
		 * on the no internet alert fragment.
		 */
		public void onNoInternetAlertRetry();

		/**
		 * Called to notify parent activity that the no internet alert fragment
		 * was cancelled.
		 */
		public void onNoInternetAlertCancel();

		/**
		 * Called to notify parent activity that 'Upgrade' button was clicked on
		 * the restriction alert fragment.
		 */
		public void onRestrictionAlertUpgrade();

		/**
		 * Called to notify parent activity that Free Traffic Alert is confirmed
		 * by user.
		 */
		public void onFreeTrafficAlertConfirmed(int requestType);
	}

	/**
	 * A placeholder callbacks.
	 */
	private static final class DummyCallbacks implements Callbacks {

		@Override
		public void onNoInternetAlertRetry() {
		}

		@Override
		public void onNoInternetAlertCancel() {
		}

		@Override
		public void onRestrictionAlertUpgrade() {
		}

		@Override
		public void onFreeTrafficAlertConfirmed(int requestType) {
		}

	}

	/**
	 * Shared no-op callbacks used before attach and after detach, so a late click never reaches a
	 * detached activity.
	 */
	private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

	private Callbacks mCallbacks = DUMMY_CALLBACKS;

	private Dialog mDialog = null;
	
	private DialogListener mDialogListener = null;

	private static final String NO_INTERNET = "No Internet Alert";
	
	private static final String RESTRICTION = "Restriction Alert";
	private static final String ARG_RESTRICT_ID = "restrictId";
	private int mRestrictId = 0;
	
	private static final String FREE_TRAFFIC = "Free Traffic Alert";
	private static final String ARG_FREE_TRAFFIC_REQUEST = "freeTrafficRequestId";
	private int mFreeTrafficRequestId = 0;
	
	/*
	 * Lifecycle.
	 */
	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement Callbacks, or attaching throws
		// IllegalStateException.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;

		// With no argument bundle the tag-specific ids keep their default of 0.
		if (getArguments() == null) {
			return;
		}

		// Switching on a String throws NullPointerException when the tag is null, so the fragment
		// must be added under one of the three tag constants; an unknown tag only logs through
		// wtd.
		switch (getTag()) {
		case NO_INTERNET: {
			break;
		}
		case RESTRICTION: {
			mRestrictId = getArguments().getInt(ARG_RESTRICT_ID);
			break;
		}
		case FREE_TRAFFIC: {
			mFreeTrafficRequestId = getArguments().getInt(ARG_FREE_TRAFFIC_REQUEST);
			break;
		}
		default: {
			wtd();
		}
		}
	}

	@Override
	public final void onDetach() {
		// Reset before super.onDetach so any callback fired afterwards hits the no-op object
		// instead of the old activity.
		mCallbacks = DUMMY_CALLBACKS;
		super.onDetach();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onCreateDialog, which runs later in the lifecycle and
		// hands mDialogListener to the buttons; a second call keeps the existing listener.
		regDialogListener();
	}

	@Override
	public final void onDestroy() {
		// Clearing the listener's weak reference makes clicks arriving after destruction do
		// nothing.
		unRegDialogListener();
		super.onDestroy();
	}

	private final void regDialogListener() {
		if (mDialogListener != null) {
			return;
		}
		mDialogListener = DialogListener.onCreate(this);
	}

	private final void unRegDialogListener() {
		if (mDialogListener == null) {
			return;
		}
		mDialogListener.onDestroy();
		mDialogListener = null;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity parent = getActivity();
		// Without an activity no AlertDialog.Builder can be made, so the base class dialog is
		// returned unconfigured.
		if (parent != null) {
			mDialog = configureDialog(new AlertDialog.Builder(parent),
					parent.getLayoutInflater()).create();
		} else {
			mDialog = super.onCreateDialog(savedInstanceState);
		}
		return mDialog;
	}

	private final AlertDialog.Builder configureDialog(
			AlertDialog.Builder builder, LayoutInflater inflater) {

		switch (getTag()) {
		case NO_INTERNET: {
			builder.setIcon(R.drawable.ic_warning)
					.setTitle(R.string.nia_title)
					.setMessage(R.string.nia_message)
					.setPositiveButton(R.string.nia_button, mDialogListener);
			break;
		}
		case RESTRICTION: {
			int title = -1;
			int message = -1;
			// Restriction ids 1, 2 and 3 pick the matching title and message strings; for example
			// 2 selects restriction_alert_title_2 and restriction_alert_message_2.
			if (mRestrictId == 1) {
				title = R.string.restriction_alert_title_1;
			} else if (mRestrictId == 2) {
				title = R.string.restriction_alert_title_2;
			} else if (mRestrictId == 3) {
				title = R.string.restriction_alert_title_3;
			}
			if (mRestrictId == 1) {
				message = R.string.restriction_alert_message_1;
			} else if (mRestrictId == 2) {
				message = R.string.restriction_alert_message_2;
			} else if (mRestrictId == 3) {
				message = R.string.restriction_alert_message_3;
			}
			View restrictDialogView = inflater.inflate(
					R.layout.restrict_dialog_view, null);
			((TextView) restrictDialogView.findViewById(R.id.restrict_dlg_title))
					.setText(title);
			((TextView) restrictDialogView
					.findViewById(R.id.restrict_dlg_message)).setText(message);
			// This button is part of the custom view, not an AlertDialog button, so its click
			// arrives through View.OnClickListener and does not dismiss the dialog by itself.
			restrictDialogView.findViewById(R.id.restrict_dlg_pos_button)
					.setOnClickListener(mDialogListener);
			builder.setView(restrictDialogView);
			break;
		}
		case FREE_TRAFFIC:{
			builder.setMessage(R.string.traf_add_notif)
			.setPositiveButton(android.R.string.ok, mDialogListener);
		break;
		}
		default: {
			wtd();
		}
		}

		return builder;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Only the current dialog clears mDialog; a dismiss from an older instance leaves it
		// alone.
		if (dialog != mDialog) {
			return;
		}
		// Discard dialog for future use.
		mDialog = null;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (dialog != mDialog) {
			return;
		}
		// Only the no-internet alert reports cancellation; other tags just log through wtd.
		switch (getTag()) {
		case NO_INTERNET: {
			mCallbacks.onNoInternetAlertCancel();
			break;
		}
		default: {
			wtd();
		}
		}
	}

	/*
	 * Control.
	 */
	private final void onClick(int buttonId) {
		switch (getTag()) {
		case NO_INTERNET: {
			switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:
				mCallbacks.onNoInternetAlertRetry();
				break;
			default:
				Log.wtf(NO_INTERNET, "What the button?");
			}
			break;
		}
		case RESTRICTION: {
			switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:
				// Dismiss before the callback, because the custom-view button would otherwise
				// leave the dialog open.
				dismissAllowingStateLoss();
				mCallbacks.onRestrictionAlertUpgrade();
				break;
			default:
				Log.wtf(RESTRICTION, "What the button?");
			}
			break;
		}
		case FREE_TRAFFIC:{
			switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:		
				// Passes back the request type given to showFreeTraficAlert, such as one of the
				// FreeDataFragment REQ_TYPE codes.
				mCallbacks.onFreeTrafficAlertConfirmed(mFreeTrafficRequestId);
				break;
			default:
				Log.wtf(FREE_TRAFFIC, "What the button?");
			}
		break;
		}
		default: {
			wtd();
		}
		}
	}
	
	private final static void wtd() {
		Log.wtf(TAG, "What The Dialog ???");
	}

	/*
	 * Listeners.
	 */
	private static final class DialogListener implements
			DialogInterface.OnClickListener, View.OnClickListener {

		/**
		 * A weak reference, so a listener still held by a dialog does not keep the fragment
		 * reachable.
		 */
		private final WeakReference<DialogFragment> mFragment;

		private DialogListener(DialogFragment fragment) {
			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public final void onClick(View view) {
			final DialogFragment dialogFragment = mFragment.get();
			if (dialogFragment == null) {
				return;
			}
			// Only the restriction layout's button uses this path, so its click is reported as the
			// positive button.
			dialogFragment.onClick(DialogInterface.BUTTON_POSITIVE);
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			final DialogFragment dialogFragment = mFragment.get();
			if (dialogFragment == null) {
				return;
			}
			// Clicks from a dialog other than the current mDialog, such as one already dismissed,
			// are dropped.
			if (dialogFragment.mDialog != dialog) {
				return;
			}
			dialogFragment.onClick(which);
		}

		private final void onDestroy() {
			mFragment.clear();
		}

		private static DialogListener onCreate(DialogFragment fragment) {
			return new DialogListener(fragment);
		}
	}

	/**
	 * Creates dialog which notifies user that internet connection is necessary.
	 */
	public static final void showNoInternetAlert(FragmentManager fragmentManager) {
		// A null manager fails fast. The tag given to show is what getTag returns later, and it
		// selects the dialog in every switch.
		if (fragmentManager == null) {
			throw new IllegalArgumentException(
					"The Fragment Manager can't be a null!");
		}
		DialogFragment dialogFragment = new DialogFragment();
		Bundle args = new Bundle();
		dialogFragment.setArguments(args);
		dialogFragment.show(fragmentManager,
		/** TAG. */
		NO_INTERNET);
	}

	/**
	 * Creates dialog to notify user that connection could not be started
	 * because of a restriction.
	 * 
	 * @param restrictId
	 *            restriction type: 1, 2 or 3.
	 */
	public static final void showRestrictAlert(FragmentManager fragmentManager,
			int restrictId) {
		if (fragmentManager == null) {
			throw new IllegalArgumentException(
					"The Fragment Manager can't be a null!");
		}
		DialogFragment dialogFragment = new DialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RESTRICT_ID, restrictId);
		dialogFragment.setArguments(args);
		dialogFragment.show(fragmentManager, 
				/** TAG. */
				RESTRICTION);
	}
	
	/**Shows free traffic alert dialog.
	 * @param frm - a fragment manager for show dialog
	 * @param requestType - type of free traffic request,
	 * possible types see in  {@link com.selvitro.vpn.gui.FreeDataFragment} as REQ_TYPE_FB,
	 *  REQ_TYPE_RATE, REQ_TYPE_TW
	 */
	public static final void showFreeTraficAlert(FragmentManager frm, int requestType){
		if (frm == null) {
			throw new IllegalArgumentException(
					"The Fragment Manager can't be a null!");
		}
		DialogFragment dialogFragment = new DialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FREE_TRAFFIC_REQUEST, requestType);
		dialogFragment.setArguments(args);
		dialogFragment.show(frm, 
				/** TAG. */
				FREE_TRAFFIC);
	}
}
