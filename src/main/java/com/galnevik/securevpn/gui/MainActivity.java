/*
 * Hosts MainFragment in main_container under tag "main" and adds the other screens above it with
 * show. Platform fragments go through the platform manager and support fragments through the
 * support manager, and backToMain empties both back stacks. Most listener methods either open a
 * screen built from MainFragment's fields (token, free-traffic options) or call MainFragment
 * directly, so getMain must find the fragment. onCreate adds it on a fresh start; after recreation
 * the fragment manager restores it. The static helpers keep small state in the "store"
 * preferences, rotate the backend base URL and share one IabHelper.
 */
package com.galnevik.securevpn.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import com.galnevik.securevpn.Application;
import com.galnevik.securevpn.NotificationUtils;
import com.galnevik.securevpn.NotifyDialog;
import com.galnevik.securevpn.ServDataExchanger.FreeTraffOptions;
import com.galnevik.securevpn.gui.secwarn.BlockedSites;
import com.galnevik.securevpn.gui.secwarn.UnsafeApps;
import com.galnevik.securevpn.gui.secwarn.UnsafeWifi;
import com.galnevik.securevpn.util.IabHelper;
import com.selvitro.vpn.R;
import com.selvitro.vpn.ServAnswer.ServerDescription;
import com.selvitro.vpn.gui.CountryListFragment;
import com.selvitro.vpn.gui.DialogFragment;
import com.selvitro.vpn.gui.FreeDataFragment;
import com.selvitro.vpn.gui.NewDeviceFragment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The app's start: holds MainFragment in main_container, opens the other screens on top of it
 * (back stack) and answers the listeners of both versions' fragments.
 */
public class MainActivity extends AppCompatActivity
		implements MainFragment.IMainFragmentActionsListener, MainFragment.Callbacks, MainFragment.ConnectBtnClickListener,
		           ProfileFragment.Callbacks, UpgradeVPNPlanFragment.Callbacks, UpgradeOptionsFragment.OnUpgradePlanListener,
		           SupportRequestFragment.OnSendSupportRequest, CountryListFragment.OnServerSelectedListener,
		           FreeDataFragment.OnRequstFreeTraffic, FreeDataFragment.OnInviteSentCkeck, DialogFragment.Callbacks,
		           NotifyDialog.OnUpgradeBtnCliclListener, com.selvitro.vpn.gui.ProfileFragment.OnSendSupportReqListener,
		           com.selvitro.vpn.gui.UpgradeOptionsFragment.OnUpgradePlanListener,
		           com.selvitro.vpn.gui.SupportRequestFragment.OnSendSupportRequest {

	/**
	 * Used both when the fragment is added and when getMain looks it up; the two must stay the
	 * same.
	 */
	private static final String MAIN_TAG = "main";
	/**
	 * The file behind store() and the invite flag, kept apart from the default preferences that
	 * hold the URL index.
	 */
	private static final String STORE = "store";
	/**
	 * One process-wide helper, built from the application context so it can outlive an activity;
	 * freeAbHelper disposes of it.
	 */
	private static IabHelper sAbHelper;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER, getString(R.string.ga_tracker_id));
		// After recreation the fragment manager restores MainFragment itself; adding it again
		// would stack a second one under the same tag.
		if (savedInstanceState == null) {
			// commitNow: the fragment is attached before the billing set-up can call it back
			getFragmentManager().beginTransaction().add(R.id.main_container, new MainFragment(), MAIN_TAG).commitNow();
		}
		// Billing set-up is handed MainFragment as its listener, so getMain must already return it
		// here.
		getAbHelper(this).startSetup(getMain());
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent, the one whose extras are
		// removed below.
		setIntent(intent);
		handleIntent(intent);
		// A cold start acts on these once the keys are downloaded; a running app acts on them here.
		if (intent.hasExtra("notifid")) {
			newIntent(intent);
		} else if (intent.hasExtra("startnot")) {
			getMain().exec(1, true);
			intent.removeExtra("startnot"); // later key downloads must not connect again
		}
	}

	// The status notification's "Connect" action.
	private void handleIntent (Intent intent) {
		if (intent.hasExtra("from_browser")) {
			// browser defaults to 1. The second argument is the inverse of from_browser, so
			// from_browser=true gives false.
			getMain().exec(intent.getIntExtra("browser", 1), !intent.getBooleanExtra("from_browser", false));
		}
	}

	@Override
	protected void onStart () {
		super.onStart();
		// Detection runs only between onStart and onStop; it is stopped before super.onStop.
		getMain().startFlightModeDetection(this);
	}

	@Override
	protected void onStop () {
		getMain().stopFlightModeDetection(this);
		super.onStop();
	}

	private MainFragment getMain () {
		// Null while no fragment with this tag is attached; the callers use the result directly.
		return (MainFragment) getFragmentManager().findFragmentByTag(MAIN_TAG);
	}

	/**
	 * addToBackStack lets Back remove the screen again. commit is asynchronous, so the screen
	 * appears on a later pass of the main loop.
	 */
	private void show (Fragment fragment) {
		getFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(null).commit();
	}

	private void show (android.support.v4.app.Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(null).commit();
	}

	private void backToMain () {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. MainFragment was added
		// without the back stack, so it stays.
		getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// MainFragment.IMainFragmentActionsListener
	@Override
	public void showUnsafeAppsInfo () {
		show(new UnsafeApps());
	}

	@Override
	public void showUnsafeWifiInfo () {
		show(new UnsafeWifi());
	}

	@Override
	public void showBlockedSitesInfo () {
		show(new BlockedSites());
	}

	@Override
	public void onOpenServersListClicked (HashMap<String, ServerDescription> serversMap, String currentServer, boolean premiumUser) {
		Bundle args = new Bundle();
		// The map travels inside the Bundle as a Serializable; HashMap is one, and its values must
		// be as well once the state is saved.
		args.putSerializable(CountryListFragment.SERVERS_DESCR_KEY, serversMap);
		args.putString(CountryListFragment.CURRENT_COUNTY_KEY, currentServer);
		args.putBoolean(CountryListFragment.IS_PREMIUM_KEY, premiumUser);
		CountryListFragment fragment = new CountryListFragment();
		fragment.setArguments(args);
		show(fragment);
	}

	@Override
	public void openProfile (String token, String vpnPlan, String vpnAccess, String vpnData, boolean premiumUser) {
		// ProfileFragment.newInstance places the screen itself, given the manager and the
		// container id.
		ProfileFragment.newInstance(getFragmentManager(), R.id.main_container, vpnPlan, vpnAccess, vpnData, token, premiumUser);
	}

	@Override
	public void onUpgradeVPNPlanClicked (String token, int button) {
		show(UpgradeVPNPlanFragment.newInstance(button, token));
	}

	@Override
	public void onGetFreeTrafficClicked (FreeTraffOptions freeTrafficParams) {
		Bundle args = new Bundle();
		args.putParcelable(FreeDataFragment.OPTION_KEY, freeTrafficParams);
		args.putString(FreeDataFragment.TOKEN_KEY, getMain().mToken);
		FreeDataFragment fragment = new FreeDataFragment();
		fragment.setArguments(args);
		show(fragment);
	}

	@Override
	public void setToolbarColor (int color) {
		if (getSupportActionBar() != null) {
			// Skipped when the theme provides no action bar.
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		}
	}

	@Override
	public void newIntent (Intent intent) {
		// A notification without a promo image name shows nothing and keeps its extras.
		if (!intent.hasExtra(NotificationUtils.PROMO_IMG_FILENAME)) {
			return;
		}
		Bundle args = new Bundle();
		args.putString(NotificationUtils.PROMO_IMG_FILENAME, intent.getStringExtra(NotificationUtils.PROMO_IMG_FILENAME));
		args.putBoolean(NotificationUtils.OK_BTN, intent.getBooleanExtra(NotificationUtils.OK_BTN, false));
		NotifyDialog dialog = new NotifyDialog();
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "notify");
		// shown once: later key downloads must not reopen it
		intent.removeExtra(NotificationUtils.NOTIFICATION_ID_KEY);
	}

	// MainFragment.Callbacks
	@Override
	public void onConnectedToSession () {
		// Written synchronously to the "store" file, so readConnectionStatus returns the new state
		// at once.
		writeConnectionStatus(this, true);
	}

	@Override
	public void onDisconnectFromSession () {
		writeConnectionStatus(this, false);
	}

	@Override
	public void onClickedWhithRestrictions (int type) {
		DialogFragment.showRestrictAlert(getSupportFragmentManager(), type);
	}

	@Override
	public void onOffline () {
		DialogFragment.showNoInternetAlert(getSupportFragmentManager());
	}

	// MainFragment.ConnectBtnClickListener (security screens)
	@Override
	public void onConnectBtnClicked () {
		backToMain();
		// The stacked screens are asked to close, and then MainFragment handles the connect.
		getMain().clickConnectBtb();
	}

	// ProfileFragment.Callbacks
	@Override
	public void onUpgradeOptionsButtonClicked () {
		onUpgradeOptionsClicked();
	}

	@Override
	public void onUpgradeVPNPlanClicked () {
		// This callback carries no token, so MainFragment's current one is used, with button 0.
		onUpgradeVPNPlanClicked(getMain().mToken, 0);
	}

	@Override
	public void onConnectMoreDevicesButtonClicked () {
		Bundle args = new Bundle();
		args.putString(NewDeviceFragment.TOKEN_KEY, getMain().mToken);
		NewDeviceFragment fragment = new NewDeviceFragment();
		fragment.setArguments(args);
		show(fragment);
	}

	@Override
	public void onFreeMegabytesButtonClicked () {
		// The free-traffic options are the ones MainFragment currently holds.
		onGetFreeTrafficClicked(getMain().mFreeTraffOpt);
	}

	@Override
	public void onSupportButtonClicked () {
		show(new SupportRequestFragment());
	}

	// com.selvitro.vpn.gui.ProfileFragment.OnSendSupportReqListener
	@Override
	public void onSendRequestClicked () {
		onSupportButtonClicked();
	}

	@Override
	public void onOpenRequestForm () {
		onSupportButtonClicked();
	}

	// UpgradeVPNPlanFragment.Callbacks
	@Override
	public void onMonthlyClicked () {
		getMain().buyMonthlySubs(0);
	}

	@Override
	public void onAnnualClicked () {
		getMain().buyAnnualSubs(0);
	}

	@Override
	public void onUpgradeOptionsClicked () {
		Bundle args = new Bundle();
		args.putString(UpgradeOptionsFragment.TOKEN_KEY, getMain().mToken);
		UpgradeOptionsFragment fragment = new UpgradeOptionsFragment();
		fragment.setArguments(args);
		show(fragment);
	}

	// UpgradeOptionsFragment.OnUpgradePlanListener (both): the main screen's widgets are made again, which signs in again
	@Override
	public void onPlanUpgraded () {
		backToMain();
		// each on its own and at once: a detach and attach run together leave the view as it was
		getFragmentManager().beginTransaction().detach(getMain()).commitNow();
		// The detach destroys the fragment's view and this attach builds it again, running the
		// widget hooks anew.
		getFragmentManager().beginTransaction().attach(getMain()).commitNow();
	}

	// SupportRequestFragment.OnSendSupportRequest (both)
	@Override
	public void onSendRequest (String eMail, String message) {
		// Runs on the thread pool, so it does not wait behind other AsyncTasks. The parameters are
		// token, address and message, in that order, and the base URL is chosen now by getTunOpt.
		new SupportRequestFragment.SendSupportRequesttask(this, getTunOpt(this))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMain().mToken, eMail, message);
	}

	// CountryListFragment.OnServerSelectedListener
	@Override
	public void onServerSelected (String srvName) {
		// The new server name reaches MainFragment before the list screen is closed.
		getMain().setNewSrvName(srvName);
		backToMain();
	}

	@Override
	public void onShowUpgradeTable () {
		onUpgradeVPNPlanClicked();
	}

	// FreeDataFragment.OnRequstFreeTraffic, OnInviteSentCkeck
	@Override
	public void onSendFreeTrafRerq (int type) {
		DialogFragment.showFreeTraficAlert(getSupportFragmentManager(), type);
	}

	@Override
	public boolean isInviteSent () {
		// Stays false until inviteIsSent. apply writes in the background, but the new value is
		// readable at once.
		return getSharedPreferences(STORE, MODE_PRIVATE).getBoolean("invitesent", false);
	}

	@Override
	public void inviteIsSent () {
		getSharedPreferences(STORE, MODE_PRIVATE).edit().putBoolean("invitesent", true).apply();
	}

	// DialogFragment.Callbacks
	@Override
	public void onNoInternetAlertRetry () {
		getMain().checkInternetConnection();
	}

	@Override
	public void onNoInternetAlertCancel () {
		getMain().onNoInternetAlertCancel();
	}

	@Override
	public void onRestrictionAlertUpgrade () {
		onUpgradeVPNPlanClicked();
	}

	@Override
	public void onFreeTrafficAlertConfirmed (int requestType) {
		if (requestType == FreeDataFragment.REQ_TYPE_RATE) {
			try {
				// Opens the app's own store page; without a handler for the market scheme nothing
				// opens.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) { // no store app: nothing opens
				e.printStackTrace();
			}
		} else if (requestType == FreeDataFragment.REQ_TYPE_FB || requestType == FreeDataFragment.REQ_TYPE_TW) {
			// The two share types send the same plain-text link to the app's store page through
			// the system chooser. Any other request type does nothing.
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
			startActivity(Intent.createChooser(share, getString(R.string.app_name)));
		}
	}

	// NotifyDialog.OnUpgradeBtnCliclListener
	@Override
	public void onUpgradeClick (DialogInterface dialogInterface) {
		// The dialog is dismissed before the upgrade screen opens.
		dialogInterface.dismiss();
		onUpgradeVPNPlanClicked();
	}

	// Backend base URL: entry of R.array.base_urls, index kept in the default preferences.
	public static String getTunOpt (Context context) {
		String[] urls = context.getResources().getStringArray(R.array.base_urls);
		// The modulo keeps a stored index in range: with 3 URLs, a stored 4 gives entry 1.
		// R.array.base_urls must not be empty, or % throws ArithmeticException.
		return urls[PreferenceManager.getDefaultSharedPreferences(context).getInt("tunopt", 0) % urls.length];
	}

	public static String changeTunOpt (Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Moves to the next URL, wrapping: with 3 URLs, index 2 becomes 0. commit is synchronous,
		// so getTunOpt below reads the new index.
		int index = (pref.getInt("tunopt", 0) + 1) % context.getResources().getStringArray(R.array.base_urls).length;
		pref.edit().putInt("tunopt", index).commit();
		return getTunOpt(context);
	}

	/**
	 * synchronized, so threads calling at once share one helper instead of each building its own.
	 */
	public static synchronized IabHelper getAbHelper (Context context) {
		if (sAbHelper == null) {
			sAbHelper = new IabHelper(context.getApplicationContext(), context.getString(R.string.iab_public_key));
		}
		return sAbHelper;
	}

	public static synchronized void freeAbHelper () {
		// The next getAbHelper call then builds a fresh helper.
		if (sAbHelper != null) {
			sAbHelper.dispose();
			sAbHelper = null;
		}
	}

	private static SharedPreferences store (Context context) {
		return context.getSharedPreferences(STORE, MODE_PRIVATE);
	}

	public static String readSelectedServer (Context context) {
		// "" means no server has been chosen yet.
		return store(context).getString("selserv", "");
	}

	public static void writeSelectedServer (Context context, String name) {
		store(context).edit().putString("selserv", name).commit();
	}

	public static String readReferrer (Context context) {
		return store(context).getString("referrer", "");
	}

	public static void writeReferrer (Context context, String referrer) {
		store(context).edit().putString("referrer", referrer).commit();
	}

	public static boolean readConnectionStatus (Context context) {
		return store(context).getBoolean("connstatus", false);
	}

	public static void writeConnectionStatus (Context context, boolean connected) {
		store(context).edit().putBoolean("connstatus", connected).commit();
	}

	public static String readWiFiSSID (Context context) {
		return store(context).getString("wifissid", "");
	}

	public static void writeWiFiSSID (Context context, String ssid) {
		store(context).edit().putString("wifissid", ssid).commit();
	}

	// The installed applications the unsafe-apps screen counts.
	public static int getApplicationCount (Context context) {
		// Flag 0 lists the installed applications without extra metadata; only their number is
		// used.
		return context.getPackageManager().getInstalledApplications(0).size();
	}

	// Current Wi-Fi name, else the mobile operator's.
	public static String getNetworkName (Context context) {
		if (Connectivity.isConnectedWifi(context)) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The SSID comes wrapped in quotes, so every quote is removed; for example "Home" in
			// quotes becomes Home.
			return wifi.getConnectionInfo().getSSID().replace("\"", "");
		}
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	// A key file's text, null when it can't be read.
	public static String getFileContent (File file) {
		try {
			// The whole file is read as UTF-8. Any IOException, including a missing file, gives
			// null, which callers must check.
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isOnline (Context context) {
		// The same test as Connectivity.isConnected, except that the manager is used without a
		// null check.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
