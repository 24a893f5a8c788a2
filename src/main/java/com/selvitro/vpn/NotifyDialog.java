/*
 * Dialog fragment that shows a promo image saved by NotificationUtils above a single positive
 * button. The button is either a plain OK that dismisses or an upgrade button that hands the
 * dialog to the hosting activity. It reads both the image file name and the button choice from its
 * arguments under NotificationUtils' keys. onCreateDialog stores the dialog and image view that
 * onResume then fills and styles, and onDestroy deletes the image file.
 */
package com.selvitro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class NotifyDialog extends DialogFragment {

    private OnUpgradeBtnCliclListener mListener;
    public static final String PROMO_IMG_FILENAME = "";
    private ImageView mPromoImage;
    private TextView mMonthlyPriceView;
    private TextView mAnnualPriceView;

    private int mPicW, mPicH;
    private AlertDialog dlg;

    public NotifyDialog() {
    }

    public interface OnUpgradeBtnCliclListener {
        void onUpgradeClick(DialogInterface dlg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnUpgradeBtnCliclListener; any other activity makes
        // this cast throw ClassCastException.
        mListener = (OnUpgradeBtnCliclListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        int h = dlg.getWindow().getDecorView().getHeight();

        File srcFile = new File(getActivity().getFilesDir(), getArguments().getString(NotificationUtils.PROMO_IMG_FILENAME));
        // A missing file leaves the image view as the layout defined it.
        if (srcFile.exists()) {
            Bitmap image = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
            mPromoImage.setImageBitmap(image);
        }

        // An AlertDialog's buttons exist only once it is shown, so styling is done here rather
        // than in onCreateDialog, and a null result is skipped.
        Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setTextColor(getActivity().getResources().getColor(R.color.notify_dlg_positive_btn));
            btn.setTextSize(20);
            btn.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.notify_dialog_content, null);
        mPromoImage = (ImageView) content.findViewById(R.id.notify_dlg_promo);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Back or an outside tap closes the dialog without calling the listener.
        b.setCancelable(true);
        if (getArguments().getBoolean(NotificationUtils.OK_BTN)) {
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {

            b.setPositiveButton(R.string.notify_dlg_upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The listener decides whether to dismiss; this click does not dismiss by
                    // itself.
                    mListener.onUpgradeClick(dialog);
                }
            });

        }
        dlg = b.create();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Zero spacing lets the content fill the dialog edge to edge.
        dlg.setView(content, 0, 0, 0, 0);
        return dlg;

    }

    @Override
    public void onDestroy() {
        // The promo file is deleted once the dialog is gone for good. A configuration change keeps
        // it for the recreated dialog.
        File srcFile = new File(getActivity().getFilesDir(), getArguments().getString(NotificationUtils.PROMO_IMG_FILENAME));
        if (srcFile.exists() && !getActivity().isChangingConfigurations()) {
            srcFile.delete();
        }
        super.onDestroy();
    }

}
