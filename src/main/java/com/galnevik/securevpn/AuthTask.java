/*
 * Runs a background registration request: it builds a query URL with token, device id, referrer
 * and locale, fetches JSON, and turns it into a ServAnswer holding the server list. doInBackground
 * tries the given base URL first, then a fallback from MainActivity.changeTunOpt. It derives the
 * flag image host from whichever URL was used last, and returns a hash-only answer when the body
 * matches the previous one. parseJson saves the returned token in the "store" preferences.
 * onPostExecute passes the result to the listener if it is still reachable and clears the
 * ServDataExchanger request flag.
 */
package com.galnevik.securevpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.ServAnswer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthTask extends AsyncTask<Void, Void, ServAnswer> {

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private final WeakReference<Context> mContext;
    private String mBaseUrl;
    private String mToken = "";
    private String mAccount;
    private String mPhoneNumber;
    /**
     * Hash of the previous answer body; 0 means there was none.
     */
    private int mAnswerHash = 0;
    private String mReferrer;
    private File mStorageDir;
    private String mScreenDensity;
    /**
     * Set in doInBackground before parseJson runs, so flag URLs carry the host of the last URL
     * used.
     */
    private String mFlagsBaseUrl = "";

    /**
     * The first %s is the country code and the second the density; code "de" at xhdpi gives
     * "icon_de_xhdpi.png", appended to mFlagsBaseUrl.
     */
    private final String mFlagIconTempl = "icon_%s_%s.png";
    private final WeakReference<ServDataExchanger.OnAuthListener> mOnAuthListener;
    /**
     * Milliseconds, applied to both connect and read.
     */
    private static final int TIME_OUT = 1000;

    public AuthTask(Context context, String token, String baseUrl, String referrer, int dataHash,
                    ServDataExchanger.OnAuthListener onAuthListener) {
        mContext = new WeakReference<>(context);
        // The query parameters are appended after this prefix in getJSONString.
        this.mBaseUrl = baseUrl + "reg?";
        this.mAnswerHash = dataHash;
        mAccount = "-";
        mPhoneNumber = "-";
        // A null token stays the empty string, so "token=" is sent without a value.
        if (token != null)
            this.mToken = token;
        mOnAuthListener = new WeakReference<>(onAuthListener);
        mReferrer = referrer;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Densities that match no listed bucket, such as 420 dpi, fall to the xhdpi default.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                mScreenDensity = "mdpi";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                mScreenDensity = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                mScreenDensity = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                mScreenDensity = "xxhdpi";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                mScreenDensity = "xxxhdpi";
                break;

            default:
                mScreenDensity = "xhdpi";

        }
        mStorageDir = context.getFilesDir();
    }

    private String getFlagUrl(String countryCode) {
        return mFlagsBaseUrl + String.format(mFlagIconTempl, countryCode, mScreenDensity);
    }

    private ServAnswer parseJson(String answer) throws IOException {
        ServAnswer result = null;
        try {
            JSONObject jObj = new JSONObject(answer);
            result = new ServAnswer();
            result.token = jObj.getString("token");
            Context context = mContext.get();
            if (context != null) {
                SharedPreferences store = context.getSharedPreferences("store", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = store.edit();
                // The token is stored before the server list is read, so it is kept even if a
                // later field is missing and the result becomes null.
                editor.putString("token", result.token);
                editor.commit();
            }
            // Hashes the same string that doInBackground compares against mAnswerHash on the next
            // run.
            result.dataHash = answer.hashCode();

            if (jObj.has("upgrade_dialog_id")) {
                // upgradeMode keeps its default when the key is absent.
                result.upgradeMode = jObj.getInt("upgrade_dialog_id");
            }

            result.serversMap = new HashMap<>();
            JSONArray serversJson = jObj.getJSONArray("servers");

            final int serverCount = serversJson.length();
            for (int i = 0; i < serverCount; i++) {
                JSONObject serverJson = serversJson.getJSONObject(i);
                ServAnswer.ServerDescription server = new ServAnswer.ServerDescription();
                server.name = serverJson.getString("name");
                server.url = serverJson.getString("url");
                server.accessLevel = serverJson.getInt("access_level");
                server.flagName = getFlagUrl(serverJson.getString("code"));
                // The map is keyed by name, so num keeps the server order; with duplicate names
                // the last entry wins.
                server.num = i;
                result.serversMap.put(server.name, server);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    private String getJSONString() {
        HttpURLConnection urlConn = null;
        StringBuffer stringBuffer = null;

        try {
            String devId = InstanceID.getInstance(mContext.get()).getId();
            // Only the referrer is URL-encoded; devModel is always "android" and brand always 1.
            URL url = new URL(mBaseUrl +
                    String.format("token=%s&account=%s&devid=%s&phone=%s&referrer=%s&devModel=%s&locale=%s&brand=%d",
                            mToken, mAccount, devId, mPhoneNumber, URLEncoder.encode(mReferrer, "UTF-8"), "android",
                            Locale.getDefault().getLanguage(), 1));
            Log.i("AuthTask", "url:" + mBaseUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(TIME_OUT);
            urlConn.setReadTimeout(TIME_OUT);

            // A non-200 response returns "", the same as a failure.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                stringBuffer = new StringBuffer("");
                String line;
                // Lines are rejoined with the platform separator, so the body ends with one.
                String newLine = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                    stringBuffer.append(newLine);

                }
                bufferedReader.close();
                return stringBuffer.toString();
            } else {
                return "";
            }
        } catch (SocketTimeoutException e) {
            // A timeout yields "", which lets doInBackground move on to the fallback URL.
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            // Whatever was read before the failure is still returned
            return stringBuffer == null ? "" : stringBuffer.toString();
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
    }

    @Override
    protected ServAnswer doInBackground(Void... cmds) {
        String jsonString = "";
        // With ATTEMPT_COUNT at 1, each URL is tried once.
        for (int i = 0; i < ATTEMPT_COUNT; i++) {
            jsonString = getJSONString();
            if (!jsonString.isEmpty()) break;
        }
        if (jsonString.isEmpty()) {
            Context context = mContext.get();
            if (context == null) return null;
            // Replacing mBaseUrl means the flag host below comes from the fallback URL.
            mBaseUrl = MainActivity.changeTunOpt(context) + "reg?";
            for (int i = 0; i < ATTEMPT_COUNT; i++) {
                jsonString = getJSONString();
                if (!jsonString.isEmpty()) break;
            }
        }
        try {
            // On a malformed URL, mFlagsBaseUrl stays "" and flag names are bare file names.
            mFlagsBaseUrl = String.format(FLAGS_URL, new URL(mBaseUrl).getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // No answer before any earlier answer gives null (the caller's error dialog).
        if (jsonString.isEmpty() && mAnswerHash == 0) return null;
        // && binds tighter than ||: an unchanged body with previous hash H, or an empty body after
        // an earlier answer, returns a ServAnswer carrying only dataHash H.
        if (jsonString.hashCode() == mAnswerHash && mAnswerHash != 0 || jsonString.isEmpty()) {
            ServAnswer result = new ServAnswer();
            result.dataHash = mAnswerHash;
            return result;
        }
        try {
            return parseJson(jsonString);
        } catch (IOException e) {
            // Wraps the checked IOException declared by parseJson.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onPostExecute(ServAnswer answer) {
        Log.println(Log.ERROR, "AUTH_TASK", "");
        if (null != mOnAuthListener) {
            final ServDataExchanger.OnAuthListener authListener = mOnAuthListener.get();
            if (null != authListener) authListener.onAuth(answer);
        }
        // Cleared after the listener runs, including when the answer is null.
        ServDataExchanger.isServerListRequsted = false;
    }

    private static final String FLAGS_URL = "https://%s/app/images/";
    private static final int ATTEMPT_COUNT = 1;
}
