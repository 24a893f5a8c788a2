/*
 * Shows a promo dialog whose content is an image loaded from a file in app storage. The file name
 * comes from the "promo" argument, and the "OK_BTN" argument decides between a plain OK button and
 * an upgrade button that reports to the host activity. onCreateDialog builds the dialog and keeps
 * it in dlg. onResume then loads the image and styles the button. onDestroy deletes the image file
 * unless the activity is only being recreated.
 */
package com.galnevik.securevpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitro.vpn.R;

import java.io.File;

public class NotifyDialog extends DialogFragment {
	final public static String PROMO_IMG_FILENAME = "";
	private ImageView mPromoImage; 
	private TextView mMonthlyPriceView; 
	private TextView mAnnualPriceView;
	private int mPicW;
	private int mPicH;
	private AlertDialog dlg;
	/**
	 * Set from the host activity in onAttach; only the upgrade button uses it.
	 */
	private OnUpgradeBtnCliclListener	mListener;
	
	
	
	@Override 
	public void onAttach(Activity activity) { 
		super.onAttach(activity);
		// The host activity must implement OnUpgradeBtnCliclListener, or this cast throws
		// ClassCastException when the fragment is attached.
		mListener =	(OnUpgradeBtnCliclListener) activity;  
	} 
	@Override public void onResume()
	{	
		super.onResume();
		 
		int dlgHeight = dlg.getWindow().getDecorView().getHeight();

		
		// Resolves the "promo" argument against the app's private files directory, the same path
		// onDestroy deletes.
		File imgFile = new File(this.getActivity().getFilesDir(), this.getArguments().getString("promo")); 

		// Without the file the image view keeps whatever the layout gives it.
		if(imgFile.exists()){

		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    mPromoImage.setImageBitmap(myBitmap);
		}
		
		// The button is styled here rather than in onCreateDialog because an AlertDialog creates
		// its buttons only once it is shown, so getButton can return null before that.
		Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		if(positiveButton != null){
			positiveButton.setTextColor(this.getActivity().getResources().getColor(R.color.notify_dlg_positive_btn));
			positiveButton.setTextSize(20);
			positiveButton.setTypeface(null, Typeface.BOLD);
		}

	}
 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.notify_dialog_content, null);
		mPromoImage =	((ImageView) view.findViewById(R.id.notify_dlg_promo)); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);

		// A true "OK_BTN" gives an OK button that only dismisses; false or absent gives the
		// upgrade button.
		if( this.getArguments().getBoolean("OK_BTN"))
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int which) 
												{ 
												dialog.dismiss();
												} 
											}); 

		else
			builder.setPositiveButton(R.string.notify_dlg_upgrade, new DialogInterface.OnClickListener() { 
													public void onClick(DialogInterface dialog, int which) 
													{ 
														// The dialog is passed on so the listener can
														// dismiss it itself; this handler does not.
														mListener.onUpgradeClick(dialog);
													} 
												}); 
		

		dlg = builder.create();
		// The title feature has to be requested before the dialog is shown, which is why it sits
		// before the dialog is returned.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Zero spacing lets the inflated layout reach the dialog edges.
		dlg.setView(view,0,0,0,0);

		return dlg;
	}

	@Override
	public void onDestroy(){	
		// The promo file is deleted once the dialog is gone for good. A configuration change keeps
		// it for the recreated dialog.
		File imgFile = new File(this.getActivity().getFilesDir(), this.getArguments().getString("promo")); 
		if(imgFile.exists() && !getActivity().isChangingConfigurations())
			imgFile.delete();
		
		super.onDestroy();
	}

	
	public interface OnUpgradeBtnCliclListener 
	{ 
		void onUpgradeClick(DialogInterface dialogInterface); 
	}

	
}
