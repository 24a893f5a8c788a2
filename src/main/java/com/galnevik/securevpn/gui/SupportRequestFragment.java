/*
 * A form that collects an email address and a message and checks both before passing them to the
 * host activity through OnSendSupportRequest. The nested SendSupportRequesttask sends the request
 * off the main thread and reports the outcome in a toast. The host must be MainActivity, because
 * onAttach casts to it. The keyboard is hidden when the fragment stops. The view is made opaque
 * when it is created and translucent when it is destroyed.
 */
package com.galnevik.securevpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.selvitro.vpn.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SupportRequestFragment extends Fragment implements View.OnClickListener {

    private EditText mEMail;
    private EditText mMessage;
    private OnSendSupportRequest mSendListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity throws ClassCastException here.
        // MainActivity also serves as the OnSendSupportRequest that receives valid input.
        mSendListener = (MainActivity) activity;
    }

    @Override
    public void onStop() {
        // Only hides the soft keyboard when some view has focus, because the focused view supplies
        // the window token.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_support_request,
                null);
        view.findViewById(R.id.sup_req_send_btn).setOnClickListener(this);

        mEMail = (EditText) view.findViewById(R.id.sup_req_email);
        mMessage = (EditText)view.findViewById(R.id.sup_req_msg);

        // Paired with makeTranslucent in onDestroyView, so the view is made opaque for as long as
        // it exists.
        GuiUtils.makeOpaque(view);

        return view;
    }

    @Override
    public final void onDestroyView() {
        GuiUtils.makeTranslucent(getView());
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (!mEMail.getText().toString().contains("@") || !mEMail.getText().toString().contains(".") || mEMail.getText().length()<5 || mMessage.getText().length()<50) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Please enter valid email and at least 50 symbols message")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            // The request task tells the user whether the server took the message.
            mSendListener.onSendRequest(mEMail.getText().toString(), mMessage.getText().toString()) ;
        }
    }

    public interface OnSendSupportRequest {
        void onSendRequest(String eMail, String message);
    }

    /**
     * Params are token, email and message in that order. Email and message are URL-encoded; the
     * token is inserted as is. Once the server answers, or can't be reached, a toast tells the
     * user whether the message was sent.
     */
    public static class SendSupportRequesttask extends AsyncTask<String, Void, Boolean> {

        /**
         * A format template whose three %s slots are filled in doInBackground with token, email
         * and message.
         */
        String mBaseUrl;
        private final Context mContext;
        public SendSupportRequesttask(Context context, String baseUrl) {
            // Keeps only the application context, so the running task does not hold the activity;
            // that context is enough for the toast.
            mContext = context.getApplicationContext();
            // The path is appended to baseUrl directly, so the caller must supply any trailing
            // slash.
            mBaseUrl = baseUrl + "support-request?token=%s&email=%s&message=%s";
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // URLEncoder.encode can throw UnsupportedEncodingException, which is an
                // IOException and is caught below.
                connection = (HttpURLConnection) new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8"), URLEncoder.encode(params[2], "UTF-8"))).openConnection();

                try {
                    // Reading the response code forces the request to be sent. The body is
                    // ignored.
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK;

                } finally {
                    // Runs even when getResponseCode throws, so the connection is released on
                    // every path after it is opened.
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after a caught exception, so any network or URL failure produces the
            // error toast.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread, so the toast can be shown directly; true gives the sent
            // message and false gives the error_dlg_msg string.
            Toast.makeText(mContext, sent ? "Your message has been sent" : mContext.getString(R.string.error_dlg_msg), Toast.LENGTH_LONG).show();
        }

    }
}
