/*
 * Collects an email address and a message for support, checks both, and passes them to the host
 * MainActivity through OnSendSupportRequest. SendSupportRequesttask sends the token, email and
 * message as query parameters of a request to the support-request endpoint. It reports the outcome
 * in a toast. The task keeps only the application context, so it can finish after the fragment is
 * gone.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SupportRequestFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onAttach. The host must be a MainActivity.
     */
    private OnSendSupportRequest mSendListener;

    private EditText mEMail;
    private EditText mMessage;

    public interface OnSendSupportRequest {
        void onSendRequest(final String email, final  String message);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mSendListener = (MainActivity) activity;
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard for whichever view in the activity has focus. If no view has
        // focus, there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup cont, final Bundle data){

        final View v = inflater.inflate(R.layout.fragment_support_request, null);
        v.findViewById(R.id.sup_req_send_btn).setOnClickListener(this);
        mEMail = (EditText) v.findViewById(R.id.sup_req_email);
        mMessage = (EditText) v.findViewById(R.id.sup_req_msg);
        return v;
    }

    @Override
    public void onClick(final View v) {
        if(!mEMail.getText().toString().contains("@")
                || !mEMail.getText().toString().contains(".")
                || mEMail.getText().length() < 5
                || mMessage.getText().length() < 50) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // One dialog covers every failed rule and doesn't say which rule failed.
            final AlertDialog dialog = builder.setMessage("Please enter valid email and at least 50 symbols message").
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).create();

            dialog.show();
        }else {
            // The request task tells the user whether the server took the message.
            mSendListener.onSendRequest(mEMail.getText().toString(), mMessage.getText().toString());
        }
    }

    /**
     * Static, so it holds no reference to the fragment. The params are token, email and message,
     * in that order. Once the server answers, or can't be reached, a toast tells the user whether
     * the message was sent.
     */
    public static class SendSupportRequesttask extends AsyncTask<String, Void, Boolean> {

        /**
         * Format string with three %s slots, filled with token, email and message in that order.
         */
        String mBaseUrl;
        private final Context mContext;

        SendSupportRequesttask(final Context context, final String baseUrl) {
            // The application context outlives the activity, so the toast in onPostExecute still
            // has a context to use.
            this.mContext = context.getApplicationContext();
            this.mBaseUrl = baseUrl + "support-request?token=%s&email=%s&message=%s";
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            HttpURLConnection urlConnection = null;
            try {
                // Email and message are URL-encoded as UTF-8, so "hi there&x" becomes
                // "hi+there%26x". The token goes in unchanged.
                final URL requestUrl = new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8"), URLEncoder.encode(params[2], "UTF-8")));
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
                // Asking for the response code makes the request actually go out. The body is
                // ignored.
                return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Reached after either exception, including UnsupportedEncodingException, which is an
            // IOException. The message then counts as not sent.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean sent) {
            // The success text is fixed English, and the failure text comes from
            // R.string.error_dlg_msg.
            Toast.makeText(mContext, sent ? "Your message has been sent" : mContext.getString(R.string.error_dlg_msg), Toast.LENGTH_LONG).show();
        }
    }
}
