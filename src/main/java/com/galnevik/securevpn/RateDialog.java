/*
 * Asks the user to rate the app with stars and sends good ratings to the Play Store. A star value
 * can come from the RatingBar listener or from onClick on a tagged star view; both store it in
 * m_clickedStar. Either path opens the store at once when the value is 4 or more. Otherwise the
 * value waits for the rate button. The rate button and the cancel button both dismiss the dialog.
 */
package com.galnevik.securevpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.selvitro.vpn.R;

public class RateDialog extends DialogFragment implements View.OnClickListener, 
														  RatingBar.OnRatingBarChangeListener	{
	
	public static final String DEFAULT_PREF_NAME = "ratedialog_pref";
	
	/**
	 * 0 means no star has been chosen yet; otherwise it is the last star value picked.
	 */
	private int m_clickedStar = 0; 
	
	private void openPlayMarket() 
    { 
            Intent intent = new Intent(Intent.ACTION_VIEW); 
            // With no installed app for the market scheme, nothing opens.
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName())); 
            try {
                    // If no app can open the link, the ActivityNotFoundException is printed and
                    // the dialog goes on normally.
                    startActivity(intent);
            } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
            }
    } 
	
	private void showToast(String message)
    {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rootView = inflater.inflate(R.layout.rate_dialog_view, null);

            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
            ratingBar.setOnRatingBarChangeListener(this);

            Button btnRate = (Button) rootView.findViewById(R.id.ratedlg_rateBtn);
            btnRate.setOnClickListener(new View.OnClickListener()
            {

                    @Override
                    public void onClick(View v) 
                    {
                            int rating = m_clickedStar;
                            // Ratings 1 to 3 only show a toast and never open the store. With 0,
                            // where nothing was picked, the store opens without a toast. For
                            // example 3 gives a toast only, 0 opens the store only, and 5 opens
                            // the store and shows the confirmation toast.
                            if (rating < 4 && rating != 0)
                                    showToast(getResources().getString(R.string.ratedlg_toast_wo_confirm));
                            else
                            {
                                    openPlayMarket();
                                    if (rating != 0)
                                            showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
                            }
                            RateDialog.this.dismiss();
                    }
            });


            Button btnCancel = (Button) rootView.findViewById(R.id.ratedlg_cancelBtn);
            btnCancel.setOnClickListener(new View.OnClickListener()
            {

                    @Override
                    public void onClick(View v)
                    {
                            RateDialog.this.dismiss();                     
                    }
            });

            builder.setView(rootView);

            return builder.create();
    }

	@Override
    public void onClick(View v)
    {
            // The clicked view must carry an Integer tag; a missing tag unboxes null and throws
            // NullPointerException.
            m_clickedStar = ( Integer) v.getTag();

            // With 4 or more the dialog is dismissed, but the highlighting below still runs on the
            // views.
            if (m_clickedStar >= 4)
            {
                    openPlayMarket();
                    showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
                    this.dismiss();
            }

            // Siblings are highlighted up to the clicked value: clicking 3 selects tags 1 to 3 and
            // clears 4 and 5. Children without a tag are left untouched.
            ViewGroup parent = (ViewGroup) v.getParent();
            int i = 0;
            while (i < parent.getChildCount())
            {
                    View child = parent.getChildAt(i);
                    Integer currTag = (Integer) child.getTag();
                    if ( currTag != null)
                    {
                            if (currTag <= m_clickedStar)
                                    child.setSelected(true);
                            else
                                    child.setSelected(false);
                    }

                    ++i;
            }
    }

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
	{
        // The cast truncates, so 3.5 stars counts as 3. fromUser is ignored, so a rating set from
        // code also triggers the store at 4 or more.
        m_clickedStar = (int)rating;

        if (m_clickedStar >= 4)
        {
                openPlayMarket();
                showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
                this.dismiss();
        }
	}
}
