/*
 * Lets the user enter a code, which is sent to the server's make-union endpoint with the token
 * from the fragment arguments. A progress dialog is shown while the request runs. The response
 * reaches the result listener. A body of exactly "[]" followed by a newline notifies the host at
 * once; a JSON object with an "error" key shows that text; any other JSON object shows a
 * completion dialog and notifies the host when it is dismissed. The host must be MainActivity,
 * which receives the upgrade notification.
 */
package com.galnevik.securevpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvitro.vpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeOptionsFragment extends Fragment implements View.OnClickListener{

    /**
     * The arguments must hold the token under this key before a valid click, because onClick reads
     * it from getArguments().
     */
    public static final String TOKEN_KEY = "tokenkey";

    private EditText mCodeField;

    private OnUpgradePlanListener mUpgradeListener;

    public interface OnUpgradePlanListener {
        void onPlanUpgraded();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException for any host other than MainActivity.
        mUpgradeListener = (MainActivity) activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upgrade_options,
                null);
        ((TextView) view.findViewById(R.id.upgrade_opt_connect_btn)).setOnClickListener(this);

        mCodeField = (EditText) view.findViewById(R.id.supreq_email);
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
        // Only an empty field is rejected; whitespace-only input is sent.
        if (mCodeField.getText().toString().isEmpty()) {
            showErrorDialog(getString(R.string.error_request_msg));
        } else {
            // The thread-pool executor stops the request from queueing behind other AsyncTasks on
            // the default serial executor. The params are the token first, then the code.
            new SendCodeTask(getActivity(), mSendingCodeResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString(TOKEN_KEY), mCodeField.getText().toString());
        }
    }

    /*
        Result listener. On success notifies the upgrade listener,
        otherwise shows a popup window with the error.
    */
    private OnResiveResultListener mSendingCodeResult = new OnResiveResultListener() {
        @Override
        public void onResive(String result) {
            try {
                // Response lines are joined with a trailing line separator, "\n" on Android, so an
                // empty JSON array body "[]" arrives as "[]\n".
                if (result.equals("[]\n")){
                    mUpgradeListener.onPlanUpgraded();
                    return;
                }
                // An empty result (non-200 status or I/O failure) or a non-object body makes this
                // throw JSONException, which is only logged, so no dialog appears.
                JSONObject jsonResponse = new JSONObject(result);
                if (jsonResponse.has("error")) {
                    showErrorDialog(jsonResponse.getString("error"));
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.upgrade_complited)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    mUpgradeListener.onPlanUpgraded();
                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private interface OnResiveResultListener {
        void onResive(String result);
    }

    private final class SendCodeTask extends AsyncTask<String, Void, String> {

        /**
         * Held weakly, so the task does not keep the listener or its fragment alive.
         */
        private final WeakReference<OnResiveResultListener> mListener;
        private ProgressDialog mPrgDialog;
        private String mBaseUrl;
        private Context mContext;

        SendCodeTask(Context context, OnResiveResultListener listener) {
            mListener = new WeakReference<>(listener);
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mPrgDialog = new ProgressDialog(mContext);
            mPrgDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            mBaseUrl = MainActivity.getTunOpt(mContext) + "make-union?token=%s&code=%s";
            HttpURLConnection connection = null;
            StringBuffer response = null;
            try {
                // The token is inserted without encoding; only the code is URL-encoded.
                connection = (HttpURLConnection) new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8"))).openConnection();
                // The body is read only for a 200 response; otherwise response stays null and an
                // empty string is returned.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    response = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    while ((line = rd.readLine()) != null) {
                        // Every line, the last included, gets a separator appended, which produces
                        // the trailing newline checked in onResive.
                        response.append(line).append(NL);
                    }
                    rd.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return (null == response) ? "" : response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed before the result is delivered, whether or not the
            // listener is still reachable.
            mPrgDialog.dismiss();
            OnResiveResultListener listener;
            // The result is passed on only if the listener has not been collected; otherwise it is
            // dropped.
            if ((null != mListener)
                    && (null != (listener = mListener.get()))) {
                listener.onResive(result);
            }
        }
    }
}
