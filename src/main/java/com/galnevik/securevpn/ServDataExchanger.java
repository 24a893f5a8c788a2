package com.galnevik.securevpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import com.selvitro.vpn.ServAnswer;

public class ServDataExchanger {

	/**
	 * Set to true by every sendAuth call; nothing in this class resets it.
	 */
	public static boolean isServerListRequsted;
	
	
	
	/**
	 * Интерфейс, который должен реализовать принимающий класс для получения ответов от сервера.
	 */
	public interface OnAuthListener {
		/**
		 * Вызывается после того как ответ от сервера на отправку авторизации получен и обработан.
		 * @param answ Ответ сервера.
		 * */
		public void onAuth(ServAnswer answ);
	}
	
	/**
	 * Flags for which free-traffic actions apply, parceled as one array of five booleans.
	 */
	public static class FreeTraffOptions implements Parcelable
	{
		public boolean showContacts = false;
		public boolean isRateTrafBrought = false;
		public boolean isMailTrafrought = false;
		public boolean isFbTrafrought = false;
		public boolean isTwTrafrought = false;
		
		private FreeTraffOptions(Parcel in) 
		{
			// This order must match writeToParcel: contacts, rate, mail, fb, tw. A mismatch swaps
			// flags silently.
			boolean[] booleans = new boolean[5];	
			in.readBooleanArray(booleans);
			
			showContacts = booleans[0];
			isRateTrafBrought = booleans[1];
			isMailTrafrought = booleans[2];
			isFbTrafrought = booleans[3];
			isTwTrafrought = booleans[4];
		}

		public FreeTraffOptions() {		
		}

		public static final Parcelable.Creator<FreeTraffOptions> CREATOR
        = new Parcelable.Creator<FreeTraffOptions>() {
		    public FreeTraffOptions createFromParcel(Parcel in) {
		        return new FreeTraffOptions(in);
		    }
		
		    public FreeTraffOptions[] newArray(int size) {
		        return new FreeTraffOptions[size];
		    }
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			// The order is read back by FreeTraffOptions(Parcel); change both together.
			boolean[] booleans = new boolean[]{
										   showContacts,
										   isRateTrafBrought,
										   isMailTrafrought,
										   isFbTrafrought,
										   isTwTrafrought
										   };
			dest.writeBooleanArray(booleans);		 
		}		
	}
	
	/**
	 * Интерфейс, который должен реализовать принимающий класс для получения данных о квоте от сервера.
	 */
	public interface OnQutoUpdated {
		/**
		 * Вызывается после того как ответ от сервера на запрос квоты получен и обработан.
		 * */
		public void onQuotaUpdated(String plan, int isPremum, String access, String data, boolean showUpgradeBtns, int promo_pricing, FreeTraffOptions freeTraffOptions, boolean show_ad, int restrict_type_id);
	}
	
	/**
	 * Запускает авторизацию по токену в фоне. Результат передаётся слушателю listener.
	 * 
	 * @param context Контекст вызвавшей активности.
	 * @param token Токен прошлой авторизации.
	 * @param baseUrl Базовый адрес сервера.
	 * @param referrer Реферер установки.
	 * @param dataHash Хэш прошлого ответа сервера.
	 * @return всегда false.
	 * */
	public static boolean sendAuth(
						Context context, 
						String token, 
						String baseUrl, 
						String referrer,
						int dataHash, 
						OnAuthListener listener) {
		
		isServerListRequsted = true;
		// Runs on the shared thread pool, so several auth tasks can run in parallel rather than
		// queuing on the serial executor.
		new AuthTask(context, token, baseUrl, referrer, dataHash, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return false;
	}

	
	
	public static void downloadKeys(Context context, 
								String url, 
								String token,
								OnKeysDownloaded listener) 
	{
		// With a null context no task starts and the listener is never called.
		if(context == null)return;
	   
		// The URL and token are passed as task parameters, in that order.
		new DownloadKeysTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token);
	}
	
    public interface OnKeysDownloaded{
            public void onKeysDownloaded(boolean keysDownloaded);
    }	

}
