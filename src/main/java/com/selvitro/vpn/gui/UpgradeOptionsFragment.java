/*
 * Takes a code typed by the user and sends it, with the token from the arguments, to the
 * make-union endpoint. SendCodeTask fetches the reply on a pool thread behind a progress dialog
 * and passes the body to mSendingCodeResult. That listener shows the server's error, or shows a
 * success dialog whose OK tells the host MainActivity through OnUpgradePlanListener. A body of
 * exactly "[]" plus a line separator notifies the host at once, with no dialog.
 */
package com.selvitro.vpn.gui;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.TextView;

import com.galnevik.securevpn.gui.MainActivity;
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

public class UpgradeOptionsFragment extends Fragment implements View.OnClickListener {

	static final String TOKEN_KEY = "tokenkey";
	/**
	 * The code to send is read from this field on each click.
	 */
	private EditText mCodeField;

	public interface OnUpgradePlanListener {
		void onPlanUpgraded();
	}

	private OnUpgradePlanListener mUpgradeListener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mUpgradeListener = (MainActivity) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup cont, final Bundle data) {

		final View v = inflater.inflate(R.layout.fragment_upgrade_options, null);
		((TextView) v.findViewById(R.id.upgrade_opt_connect_btn)).setOnClickListener(this);
		mCodeField = (EditText) v.findViewById(R.id.supreq_email);
		return v;
	}

	@Override
	public void onClick(final View view) {
		// Only an empty field is rejected. Spaces pass and are URL-encoded later.
		if (mCodeField.getText().toString().isEmpty()) {
			showErrorDialog(getString(R.string.error_request_msg));
		} else {
			final SendCodeTask task = new SendCodeTask(getActivity(), mSendingCodeResult);
			// The params are the token, then the code, read from params[0] and params[1].
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString(TOKEN_KEY), mCodeField.getText().toString());
		}
	}

	private interface OnResiveResultListener {
		void onResive(final String result);
	}

	private void showErrorDialog(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final AlertDialog dialog = builder.setMessage(message).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}

	/**
	 * Inner class, so it holds the fragment. It keeps the context strongly for the progress
	 * dialog.
	 */
	private final class SendCodeTask extends AsyncTask<String, Void, String> {

		private final WeakReference<OnResiveResultListener> mListener;
		private String mBaseUrl;
		private ProgressDialog mPrgDialog;
		private Context mContext;

		SendCodeTask(final Context context, final OnResiveResultListener listener) {
			this.mListener = new WeakReference<OnResiveResultListener>(listener);
			this.mContext = context;
			// The two %s slots take the token and the encoded code.
			this.mBaseUrl = MainActivity.getTunOpt(context) + "make-union?token=%s&code=%s";
		}

		@Override
		protected void onPreExecute() {
			this.mPrgDialog = new ProgressDialog(mContext);
			mPrgDialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {
			HttpURLConnection urlConnection = null;
			StringBuffer response = null;
			String resultStr = "";
			try {
				// The code is URL-encoded as UTF-8, so "AB 12" becomes "AB+12". The token goes in
				// unchanged.
				final URL url = new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8")));
				urlConnection = (HttpURLConnection) url.openConnection();
				// Any status other than 200 leaves response null, and the method returns "".
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final BufferedReader reader = new BufferedReader(
							new InputStreamReader(urlConnection.getInputStream()));
					response = new StringBuffer("");
					String line = "";
					final String newLine = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
						response.append(line).append(newLine);
					}
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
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
		protected void onPostExecute(final String result) {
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

	/**
	 * After a failed request the body is "" and new JSONObject throws. The catch only prints the
	 * stack trace. Any object without an "error" key counts as success.
	 */
	private OnResiveResultListener mSendingCodeResult = new OnResiveResultListener() {
		@Override
		public void onResive(final String result) {
			try {
				// Matches a one-line body [] only when the line separator is "\n", as it is on
				// Android.
				if(!result.equals("[]\n")) {
					final JSONObject unionRes = new JSONObject(result);

					if(unionRes.has("error")) {
						showErrorDialog(unionRes.getString("error"));
					}else {
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.upgrade_complited).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
										// The host is told only after OK is pressed, once the
										// dialog is dismissed.
										mUpgradeListener.onPlanUpgraded();
									}
								}).show();
					}
				}else {
					mUpgradeListener.onPlanUpgraded();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
