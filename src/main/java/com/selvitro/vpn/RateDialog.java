/*
 * Star-rating dialog with five tappable star images, a rate button and a cancel button. A star tap
 * stores that star's number from its view tag and highlights every star up to it. Tapping 4 or 5
 * opens the store listing, shows a thank-you toast and closes the dialog at once. The rate
 * button's outcome depends on the stored star and then writes -1 under "ratcount" in the private
 * "ratedialog_pref" preferences. Every dismissal, by any path, reports onRateDialogClosed(false).
 * The callbacks and rated listener are plain fields set through the setters before the dialog is
 * used.
 */
package com.selvitro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class RateDialog extends DialogFragment implements View.OnClickListener {
    /**
     * 0 means no star tapped yet. Otherwise it holds 1 to 5 from the tapped view's tag.
     */
    private int m_clickedStar = 0;
    private Callbacks mCallbacks = null;
    /**
     * Optional hook that runs before the store opens, or with the low-rating toast.
     */
    private Runnable mListener = null;

    public final void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onRateDialogClosed(boolean rated);
    }

    public static final String DEFAULT_PREF_NAME = "ratedialog_pref";

    public final void setRatedListener(Runnable listener) {
        mListener = listener;
    }

    /**
     * Runs the rated listener before launching, so it fires even when no app handles the market
     * link. ActivityNotFoundException is only printed, so callers still go on to toast and
     * dismiss.
     */
    private void openPlayMarket() {
        if (mListener != null) {
            mListener.run();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog takes the view through setView.
        View viewBase = inflater.inflate(R.layout.rate_dialog_view, null);

        ImageView starIw = (ImageView) viewBase.findViewById(R.id.ratedlg_star1_pic);
        starIw.setOnClickListener(this);
        // Tags 1 to 5 carry each star's number. onClick reads it, and the highlight loop compares
        // sibling tags against it.
        starIw.setTag(1);

        starIw = (ImageView) viewBase.findViewById(R.id.ratedlg_star2_pic);
        starIw.setOnClickListener(this);
        starIw.setTag(2);


        starIw = (ImageView) viewBase.findViewById(R.id.ratedlg_star3_pic);
        starIw.setOnClickListener(this);
        starIw.setTag(3);


        starIw = (ImageView) viewBase.findViewById(R.id.ratedlg_star4_pic);
        starIw.setOnClickListener(this);
        starIw.setTag(4);


        starIw = (ImageView) viewBase.findViewById(R.id.ratedlg_star5_pic);
        starIw.setOnClickListener(this);
        starIw.setTag(5);


        Button btn = (Button) viewBase.findViewById(R.id.ratedlg_rateBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 4 or 5 stars, or no star at all, the store opens. With 1 to 3 stars only a
                // toast shows. The confirm toast needs an actual star. The rated listener runs
                // once either way, in openPlayMarket or here.
                if (m_clickedStar >= 4 || m_clickedStar == 0) {
                    openPlayMarket();
                    if (m_clickedStar != 0) {
                        showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
                    }

                } else {
                    if (mListener != null) {
                        mListener.run();
                    }
                    showToast(getResources().getString(R.string.ratedlg_toast_wo_confirm));
                }
                // Reached on every rate-button path, but not on cancel or on a 4- or 5-star tap.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DEFAULT_PREF_NAME, Activity.MODE_PRIVATE);
                sharedPreferences.edit().putInt("ratcount", -1).commit();
                dismiss();
            }
        });


        btn = (Button) viewBase.findViewById(R.id.ratedlg_cancelBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes no preference, but onDismiss still reports to the callbacks.
                dismiss();
            }
        });
        builder.setView(viewBase);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        m_clickedStar = (Integer) v.getTag();
        // Dismisses at once without writing "ratcount". The highlight loop below still runs on the
        // views.
        if (m_clickedStar >= 4) {
            openPlayMarket();
            showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
            dismiss();
        }
        // Walks the tapped star's siblings and skips views without a tag. For example, tapping
        // star 3 selects stars 1, 2 and 3 and clears 4 and 5.
        ViewGroup parentlLayout = (ViewGroup) v.getParent();
        for (int i = 0; i < parentlLayout.getChildCount(); i++) {
            View childView = parentlLayout.getChildAt(i);
            Integer childTag = (Integer) childView.getTag();
            if (childTag == null) {
                continue;
            }
            if (childTag <= m_clickedStar) {
                childView.setSelected(true);
            } else {
                childView.setSelected(false);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Always passes false, even after the rate button or a high-star tap.
        if (mCallbacks != null) {
            mCallbacks.onRateDialogClosed(false);
        }
    }
}
