/*
 * Asks the server for the account quota over HTTPS and passes the parsed fields to a listener.
 * run() makes up to three requests to the current server address. If all three come back empty, it
 * calls MainActivity.changeTunOpt and makes up to three more, so at most six requests are made.
 * The JSON answer is read into plan, premium, access, data, promo, ad and restriction fields plus
 * a FreeTraffOptions object. Only then is onQuotaUpdated called, on the thread running this task.
 */
package com.galnevik.securevpn;

import android.content.Context;
import android.util.Log;

import com.galnevik.securevpn.gui.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotaTask implements Runnable
{

	/**
	 * Held weakly so a pending request does not keep the context alive.
	 */
	private final WeakReference<Context>	mContext;
	private ServDataExchanger.OnQutoUpdated mUpdListener;
	
	
	private static final String TOKEN_KEY = "token";
	
	private String SENDER_ID = "YOUR_SENDER_ID";
	private static final int TIME_OUT = 10000;
	private static final int ATTEMPT_COUNT = 3;
	private String mBaseUrl;
	private String mToken;
	
	
	public QuotaTask(Context context, String token, ServDataExchanger.OnQutoUpdated  listener)
	{
		mContext	= new WeakReference<>(context);
		mToken = token;
		mUpdListener = listener;
	}

	
	private String getQuota() throws IOException
	{
        Thread.currentThread().setName("Quota Thread");
		// mBaseUrl is rebuilt from MainActivity.getTunOpt on every call.
		mBaseUrl = MainActivity.getTunOpt(mContext.get()) + "quota?";
		URL url;

		HttpsURLConnection con = null;
		StringBuffer result = null;
		try
		{
			// The result has the form base address, then "quota?token=", the token and "&brand=1".
			url = new URL(mBaseUrl + TOKEN_KEY + "=" + mToken + "&brand=1");
			Log.d("Quota Task", "Request url = "+ url.toString());
			con = (HttpsURLConnection) url.openConnection();

			// Connect and read each wait up to 10000 ms, so one attempt can take about 20 s before
			// failing.
			con.setConnectTimeout(TIME_OUT);
			con.setReadTimeout(TIME_OUT);

			int responseCode = con.getResponseCode();
			Log.d("Quota Task", "Response code: "+ responseCode);
			
			// Any other status leaves result null, and the method then returns "".
			if(responseCode == HttpsURLConnection.HTTP_OK) {
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

				result = new StringBuffer("");
				String line;
				String newline = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					result.append(line);
					// Each line is followed by the platform line separator, so the text ends with
					// one; JSON parsing ignores that whitespace.
					result.append(newline);
				}
		
				reader.close();
			}	
		}
		catch (IOException e) {
			// IO failures are logged and end as "", which run treats as a failed attempt.
			Log.e("Quota Task", "Quota request exception!!!", e);

		}
		finally{
			con.disconnect();
		}
		
        if(result == null || result.length() == 0)
            return "";
		return result.toString();
	}
	
	@Override
	public void run() {
	    String answText = "";	
		for(int i=0; i<ATTEMPT_COUNT; i++)
		{
			try {
				answText = getQuota();
			} 
			catch (IOException e) 
            { e.printStackTrace(); }
			// The first non-empty answer ends the retry loop.
			if(!answText.isEmpty())break;
		}
		
		if(answText.isEmpty())
		{
			// Ответ не получен — переключаем адрес сервера и повторяем запрос.
			Context context = mContext.get();
			// If the context is gone there is nothing to re-address, so the task ends without
			// calling the listener.
			if(context == null)
				return;
			mBaseUrl = MainActivity.changeTunOpt(context) + "reg?";	
			for(int i=0; i<ATTEMPT_COUNT; i++)
			{	
				try 
				{
					answText = getQuota();
					
				} 
				catch (IOException e) 
				{ e.printStackTrace();} 
				if(!answText.isEmpty())break;			
			}
		}
		
		// When every attempt fails, the listener is never called.
		if(answText.isEmpty()) return;
		
		
		String plan	= "";
		String access = "";
		String data = "";
		boolean showUpgradeButtons = false;
		
		int isPremum=0;
		int promo_pricing = 0;
		boolean show_ad = false;
		int restrict_type_id = 0;


		ServDataExchanger.FreeTraffOptions freeTrafOptions = new ServDataExchanger.FreeTraffOptions();
		
		Log.d("Quota Task", "Result string = " + answText);
		// Each key is read with a throwing getter, so a single missing or mistyped field raises
		// JSONException and the listener is skipped.
		try {
			JSONObject json = new JSONObject(answText);
			
			plan = json.getString("plan");
			isPremum = json.getInt("is_premium");
			access = json.getString("access");
			data = json.getString("data");
			// The integer flags count as true only when they equal 1; for example 2 gives false.
			showUpgradeButtons = json.getInt("ShowUpgradeButtons") == 1;
			promo_pricing = json.getInt("promo_pricing");
			JSONObject intent = json.getJSONObject("intent");
			freeTrafOptions.isMailTrafrought = intent.getInt("email") == 1;
			freeTrafOptions.isRateTrafBrought = intent.getInt("rate") == 1;
			freeTrafOptions.isFbTrafrought = (intent.getInt("fb") == 1);
			freeTrafOptions.isTwTrafrought = (intent.getInt("tw") == 1);
			show_ad = json.getInt("show_ad") == 1;
			restrict_type_id = json.getInt("restrict_type_id");
			
			mUpdListener.onQuotaUpdated(plan,  isPremum,  access,  data, showUpgradeButtons, promo_pricing, freeTrafOptions, show_ad, restrict_type_id);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The raw answer is logged whether parsing succeeded or not.
		Log.println(Log.INFO, "Connecting status", answText);
	}
}
