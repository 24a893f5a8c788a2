/*
 * Fetches a quota reply over HTTPS for one token and passes the parsed fields to a listener. The
 * constructor builds the base URL from MainActivity.getTunOpt. run calls getQuota up to three
 * times. If all three fail and the context still exists, it swaps the base URL for
 * MainActivity.changeTunOpt plus "reg?" and tries three more times. A non-empty body is parsed as
 * JSON and handed to onQuotaUpdated. If every attempt fails, the context is gone or parsing fails,
 * the listener is never called. The context is held only weakly.
 */
package com.selvitro.vpn;

import android.content.Context;
import android.util.Log;

import com.galnevik.securevpn.ServDataExchanger;
import com.galnevik.securevpn.gui.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotaTask implements Runnable {

    /**
     * Sequence number taken from the static COUNTER and used only in log messages to tell
     * instances apart.
     */
    private final int mCounter;
    /**
     * Ends in "?" so getQuota can append the token parameter directly. run may overwrite it.
     */
    private String mBaseUrl;
    private final WeakReference<Context> mContext;
    private String mToken;
    private ServDataExchanger.OnQutoUpdated mUpdListener;
    private static final String TOKEN_KEY = "token";
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIME_OUT = 5000;
    private static final int ATTEMPT_COUNT = 3;
    /**
     * Starts at -1, so the pre-increment in the first constructor call yields 0.
     */
    private static int COUNTER = -1;

    public QuotaTask(Context context, String token, ServDataExchanger.OnQutoUpdated l) {
        mCounter = ++COUNTER;
        Log.e("INIT QUOTA TASK", String.format("TOKEN(%d)", mCounter));
        mContext = new WeakReference<>(context);
        mToken = token;
        mUpdListener = l;
        mBaseUrl = MainActivity.getTunOpt(context) + "quota?";
    }

    /**
     * Returns the body with the platform line separator after every line. It returns "" on a
     * non-200 status, an IOException or an empty body, and run treats "" as a failed attempt.
     */
    private String getQuota() {
        HttpsURLConnection connection = null;
        BufferedReader reader;
        StringBuffer reqResultBuffer = null;
        try {
            URL url = new URL(mBaseUrl + TOKEN_KEY + "=" + mToken);
            Log.d("Quota Task", "Request url = " + mBaseUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // Any other status leaves reqResultBuffer null, so the method returns "".
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                reqResultBuffer = new StringBuffer("");
                String line;
                String newLine = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    reqResultBuffer.append(line).append(newLine);
                }
                reader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the connection is released after both a read and an IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (reqResultBuffer == null || reqResultBuffer.length() == 0) {
            return "";
        } else {
            System.out.println(reqResultBuffer.toString());
            return reqResultBuffer.toString();
        }

    }


    @Override
    public void run() {
        Log.e("START QOUTA TASK", "");

        String result = "";

        // Stops at the first non-empty body. After three empty results, result is still "".
        for (int i = 0; i < ATTEMPT_COUNT; ++i) {
            result = getQuota();
            if (!result.isEmpty()) {
                break;
            }
        }
        if (result.isEmpty()) {
            Context context = mContext.get();
            // The context is needed to compute the fallback URL, so without it the task ends
            // without calling the listener.
            if (context == null) {
                Log.e("QUOTA FINISHED", String.format("TOKEN(%d)", mCounter));

                return;
            }
            // Fallback uses the "reg?" path on the changed host. The change stays in mBaseUrl for
            // this instance.
            mBaseUrl = MainActivity.changeTunOpt(context) + "reg?";
            for (int i = 0; i < ATTEMPT_COUNT; ++i) {
                result = getQuota();
                if (!result.isEmpty()) {
                    break;
                }
            }
        }
        if (result.isEmpty()) {
            Log.e("QUOTA FINISHED", String.format("TOKEN(%d)", mCounter));

            return;
        }
        ServDataExchanger.FreeTraffOptions freeTraffOptions = new ServDataExchanger.FreeTraffOptions();
        Log.e("Quota Task", "Result string = " + result);

        try {
            // A missing key or a wrong type throws JSONException and skips the listener entirely.
            // Integer flags become true only when equal to 1, so 0 or 2 both give false.
            final JSONObject jObj = new JSONObject(result);
            final JSONObject jIntent = jObj.getJSONObject("intent");
            freeTraffOptions.isMailTrafrought = (jIntent.getInt("email") == 1);
            freeTraffOptions.isRateTrafBrought = (jIntent.getInt("rate") == 1);
            freeTraffOptions.isFbTrafrought = (jIntent.getInt("fb") == 1);
            freeTraffOptions.isTwTrafrought = (jIntent.getInt("tw") == 1);
            Log.e("QUOTA FINISHED", String.format("TOKEN(%d)", mCounter));

            // The last argument, myServersExpireIn, is always 0 here.
            mUpdListener.onQuotaUpdated(
                    jObj.getString("plan"),
                    jObj.getInt("is_premium"),
                    jObj.getString("access"),
                    jObj.getString("data"),
                    (jObj.getInt("ShowUpgradeButtons") == 1),
                    jObj.getInt("promo_pricing"),
                    freeTraffOptions,
                    (jObj.getInt("show_ad") == 1),
                    0

            );

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("QUOTA FINISHED", String.format("TOKEN(%d)", mCounter));

        }

    }
}
