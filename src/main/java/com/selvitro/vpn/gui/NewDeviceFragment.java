/*
 * Requests a code for another device and shows it. A click on the button starts
 * SendCodeRequestTask with the token from the fragment arguments. The task fetches the reply body
 * on a pool thread while a progress dialog shows, then passes the text to mSendingCodeResult on
 * the main thread. That listener either shows the numeric code, swapping the button for the code
 * panel and note, or shows an error dialog. The fragment needs arguments holding TOKEN_KEY, and
 * its host must be a MainActivity because the task casts the context it is given.
 */
package com.selvitro.vpn.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceFragment extends Fragment {

    /**
     * The caller stores the token in the fragment arguments under this key, and it is read again
     * on each click.
     */
    public static final String TOKEN_KEY = "tokenkey";
    /**
     * Panel holding the received code, made visible only once a code arrives.
     */
    private View mContainer;

    private TextView mGetCode;
    private TextView mCodeVal;
    private TextView mGetCodeNote;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup cont, final Bundle data){

        final View v = inflater.inflate(R.layout.fragment_new_device, null);
        mGetCode = (TextView) v.findViewById(R.id.new_dev_get_code_btn);
        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new task because an AsyncTask runs only once. Clicks made
                // while a request is still running start parallel requests on
                // THREAD_POOL_EXECUTOR.
                final SendCodeRequestTask sendTask = new SendCodeRequestTask(getActivity(), mSendingCodeResult);
                // The token reaches doInBackground as params[0].
                sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString(TOKEN_KEY));
            }
        });
        mCodeVal = (TextView) v.findViewById(R.id.new_dev_code_val);
        mContainer = v.findViewById(R.id.code_response);
        mGetCodeNote = (TextView) v.findViewById(R.id.new_dev_note);
        return v;
    }

    /**
     * Receives the raw body from SendCodeRequestTask. Example: the reply line {"code":1234}
     * arrives with a line separator after it, getInt yields 1234, "1234" is shown, and the button
     * is hidden so it can't be pressed again.
     */
    private OnResiveResultListener mSendingCodeResult = new OnResiveResultListener() {
        @Override
        public void onResive(final String result) {
            // The result is "" after a non-200 reply or an IOException. new JSONObject("") then
            // throws, and the catch shows the error.
            try {
                // An empty JSON array means there is nothing to show
                if(!result.equals("[]\n")) {
                    final JSONObject unioncode = new JSONObject(result);
                    if(unioncode.has("error")) {
                        showErrorDialog(unioncode.getString("error"));
                    }else {
                        // getInt throws JSONException if "code" is missing or not numeric. The
                        // view is left unchanged in that case, and the error shows.
                        final int code = unioncode.getInt("code");
                        mCodeVal.setText(Integer.toString(code));
                        mContainer.setVisibility(View.VISIBLE);
                        mGetCodeNote.setVisibility(View.VISIBLE);
                        mGetCode.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.error_dlg_msg));
            }
        }
    };

    /**
     * Shows the message with one OK button that only dismisses the dialog. It uses getActivity(),
     * so the fragment must still be attached.
     */
    private void showErrorDialog(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private interface OnResiveResultListener {
        void onResive(final String result);
    }

    /**
     * Inner class, so each task holds a reference to the fragment. It fetches the gen-unioncode
     * reply for one token.
     */
    private final class SendCodeRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Weak, so onPostExecute skips the callback once the listener has been collected.
         */
        private final WeakReference<OnResiveResultListener> mListener;
        private String mBaseUrl;
        private ProgressDialog mPrgDialog;
        private WeakReference<Context> mContext;

        SendCodeRequestTask(final Context context, final OnResiveResultListener listener) {
            this.mListener = new WeakReference<OnResiveResultListener>(listener);
            this.mContext = new WeakReference<Context>(context);
            MainActivity activity = ((MainActivity) context);
            // The URL prefix comes from MainActivity.getTunOpt, and the %s is filled with the
            // token in doInBackground.
            this.mBaseUrl = MainActivity.getTunOpt(context) + "gen-unioncode?token=%s";
        }

        @Override
        protected void onPreExecute() {
            this.mPrgDialog = new ProgressDialog(mContext.get());
            mPrgDialog.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            HttpURLConnection urlConnection = null;
            // Stays null unless the server answers 200. In that case the method returns "".
            StringBuffer response = null;
            String resultStr = "";
            try {
                final URL url = new URL(String.format(mBaseUrl, params[0]));
                urlConnection = (HttpURLConnection) url.openConnection();
                // On any status other than 200 the body is not read.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    response = new StringBuffer("");
                    String line = "";
                    String newLine = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                      // A line separator follows each line. On Android it is "\n", so a one-line
                      // body [] becomes "[]\n", which is the string the listener checks for.
                      response.append(line).append(newLine);
                    }
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after an IOException alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            if (response != null) {
                resultStr = response.toString();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(final String result){
            // Dismissed for every result, before the listener runs.
            mPrgDialog.dismiss();
            if (mListener != null) {
                final OnResiveResultListener listener = mListener.get();
                if (listener != null) {
                    listener.onResive(result);
                }
            }
        }
    }
}
