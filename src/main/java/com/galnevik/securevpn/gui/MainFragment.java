/*
 * Drives the main VPN screen: it loads the session token, premium flag and server list from a
 * passed bundle or the "store" preferences, then authenticates through ServDataExchanger, which
 * returns a fresh token and server map. Choosing a server downloads its key files, doImport turns
 * them and the bundled config into a VpnProfile, and openVPN asks for VPN permission before
 * onActivityResult starts and binds OpenVPNService. VpnStatus state callbacks set
 * mConnectingStatus, and updateUi redraws only when that level changes. A QuotaTask, polled every
 * 10 seconds on an executor that several receivers and listeners stop and recreate, updates plan,
 * premium flag and restriction type, and a positive restriction closes the VPN. In-app
 * subscription purchases are reported to the server with retries, and an unsent purchase id waits
 * under "pchid" until the next successful auth.
 */
package com.galnevik.securevpn.gui;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvitro.vpn.R;
import com.galnevik.securevpn.Application;
import com.galnevik.securevpn.FCMHelper;
import com.galnevik.securevpn.NotificationsManager;
import com.galnevik.securevpn.PreferencesManager;
import com.galnevik.securevpn.QuotaTask;
import com.galnevik.securevpn.RateDialog;
import com.selvitro.vpn.ServAnswer;
import com.selvitro.vpn.ServAnswer.ServerDescription;
import com.galnevik.securevpn.ServDataExchanger;
import com.galnevik.securevpn.ServDataExchanger.FreeTraffOptions;
import com.galnevik.securevpn.adv.InterstitialWorker;
import com.galnevik.securevpn.core.ConfigParser;
import com.galnevik.securevpn.core.OpenVPNService;
import com.galnevik.securevpn.core.OpenVPNService.LocalBinder;
import com.galnevik.securevpn.core.ProfileManager;
import com.galnevik.securevpn.core.VPNLaunchHelper;
import com.galnevik.securevpn.core.VpnProfile;
import com.galnevik.securevpn.core.VpnStatus;
import com.galnevik.securevpn.core.VpnStatus.ByteCountListener;
import com.galnevik.securevpn.core.VpnStatus.ConnectionStatus;
import com.galnevik.securevpn.core.VpnStatus.StateListener;
import com.galnevik.securevpn.util.IabException;
import com.galnevik.securevpn.util.IabHelper;
import com.galnevik.securevpn.util.IabResult;
import com.galnevik.securevpn.util.Inventory;
import com.galnevik.securevpn.util.Purchase;
import com.galnevik.securevpn.util.SkuDetails;

import de.blinkt.openvpn.core.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Besides being a fragment, it receives billing setup results, clicks from its own dialogs, VPN
 * state and byte-count updates, and the connectivity-check messages that arrive through
 * handleMessage.
 */
public class MainFragment extends BaseFragment
		implements IabHelper.OnIabSetupFinishedListener, DialogInterface.OnClickListener, StateListener,
		           ByteCountListener, Handler.Callback {
	
	public interface ConnectBtnClickListener {
		void onConnectBtnClicked();
	}
	
	/**
	 * Implemented by the hosting activity, which onAttachedToContext casts to MainActivity and
	 * stores as this listener; every screen change leaves the fragment through these calls.
	 */
	public interface IMainFragmentActionsListener {
		void showUnsafeAppsInfo();
		
		void showUnsafeWifiInfo();
		
		void showBlockedSitesInfo();
		
		void onOpenServersListClicked (HashMap<String, ServerDescription> serversMap, String currentServer, boolean premiumUser);
		
		void openProfile (String token, String vpnPlan, String vpnAccess, String vpnData, boolean premiumUser);
		
		void onUpgradeVPNPlanClicked (String token, int button);
		
		void onGetFreeTrafficClicked (FreeTraffOptions freeTrafficParams);
		
		void setToolbarColor (int color);
		
		void newIntent (Intent intent);
	}
	
	/**
	 * The host must implement this, or onAttachedToContext throws; onDetach swaps in
	 * DUMMY_CALLBACKS so calls made after detach do nothing.
	 */
	public interface Callbacks {
		void onConnectedToSession ();
		
		void onDisconnectFromSession ();
		
		void onClickedWhithRestrictions (int type);
		
		void onOffline ();
	}
	
	private static final boolean DEBUG = false;
	private static final String TAG = MainFragment.class.getName();
	/**
	 * onStart passes this to updateUi and then sets it back to true, so a value of false set
	 * elsewhere applies to one start only.
	 */
	public static volatile boolean KEEP_CHECK = true;
	/**
	 * These four keys are shared by the saved-state bundle and the "store" preferences, so
	 * onCreate can read either source with the same names.
	 */
	private static final String TOKEN_KEY = "token";
	private static final String CUR_SRV_KEY = "curserv";
	private static final String SERV_LST_KEY = "srvlst";
	private static final String PREMIUM_KEY = "ispremium";
	
	/**
	 * File names inside the app's files directory; doImport parses CONFIG_VPN and loadData copies
	 * the contents of the other four into the profile.
	 */
	static final String CA_CERT = "ca-cert.pem";
	static final String CLIENT_CERT = "client_1.cert";
	static final String CLIENT_KEY = "client_1.key";
	static final String TA_KEY = "ta.key";
	static final String CONFIG_VPN = "config-tls.ovpn";

	/**
	 * Request code for the system VPN permission activity; onActivityResult acts only on this
	 * code, while RC_REQUEST goes to the billing purchase flow.
	 */
	static final int START_VPN_PROFILE = 70;
	static final int RC_REQUEST = 10001;
	
	/**
	 * Message codes read by handleMessage when the connectivity check reports its result.
	 */
	static final int ON_CONNECTION_AVAILABLE = 0;
	static final int ON_CONNECTION_UNAVAILABLE = 1;
	
	public static final int PRICE_50_8 =  0;
	public static final int PRICE_35_8 =  1;
	public static final int PRICE_70_8 =  2;
	
	/**
	 * No-op callbacks, so callback calls made before attach or after detach need no null check.
	 */
	private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

	/**
	 * Values for the Firebase user property set by the inventory listener, chosen by which
	 * subscription is owned.
	 */
	private final static String FIREBASE_MOUNTLY_USER = "mountly_user";
	private final static String FIREBASE_ANNUAL_USER = "annual_user";
	private final static String FIREBASE_FREE_USER = "free_user";
	private final static String FIREBASE_TRIAL_USER = "trial_user";
	private final static String FIREBASE_USER_TYPE = "android_user_type";
	
	private static final String LOG_FORMAT_CONNECTION_STEP = "%-14s %36s";

	/**
	 * Starts as the no-op instance and points at the activity only between attach and detach.
	 */
	private Callbacks mCallbacks = DUMMY_CALLBACKS;
	private IMainFragmentActionsListener mActionsListener;
	/**
	 * Weak so that background callbacks (auth, quota, purchase upload) do not keep a finished
	 * activity alive; each of them calls get() and stops when it returns null.
	 */
	private WeakReference<Context> mContext;
	private Context mAppContext;

	private View mCurrentServerContainer;
	
	private LinearLayout mUpdateBtnsLo;
	private TextView mVpnPlanVal;
	
	/**
	 * Runs the repeating QuotaTask. Several paths shut it down and set it to null (onStop, loss of
	 * network, airplane mode), and others recreate a single-thread executor only when they find it
	 * null, so null means polling is stopped.
	 */
	private ScheduledThreadPoolExecutor mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(3);
	
	/**
	 * Keyed by server name; stays null until a bundle, the preferences or an auth answer supplies
	 * a list, and many methods return early while it is null.
	 */
	private HashMap<String, ServerDescription> mServersMap;
	
	private TextView mCurrentServerLbl;
	
	/**
	 * The profile built by doImport; null until an import succeeds and reset to null when reading
	 * or parsing the config fails.
	 */
	private VpnProfile mResult;
	
	private View mProfileInfo;
	/**
	 * Plan, access and data texts shown on the profile screen; onCreate sets all three to the
	 * loading text until the first quota answer.
	 */
	private String mVpnPlan = "";
	private String mVpnAccess = "";
	private String mVpnData = "";
	public String mToken = "";
	/**
	 * Holds true only until onCreate, which reads the bundle value or the stored value with a
	 * default of false.
	 */
	private boolean mIsPremium = true;
	
	
	private boolean mSubscribedToMonthlySubs = false;
	private boolean mSubscribedToAnnualSubs_50 = false;

	String mPromoMonthlyPrice = "";
	String mMonthlyPrice = "";
	String mAnnualPrice_35 = "";
	String mAnnualPrice_50 = "";
	String mAnnualPrice_70 = "";
	
	long mMicrosAnnualPrice_35;
	long mMicrosAnnualPrice_50;
	long mMicrosAnnualPrice_70;
	long mMicrosMonthlyPrice;
	long mPromoMicrosMonthlyPrice;
	
	/**
	 * Set when a free user's selection lands on a premium server; the next setCurrentServer call
	 * clears it and returns without downloading keys.
	 */
	private boolean mIsSetingPrevKeys = false;
	
	private ImageView mConnectionProgressImage;
	private LinearLayout mConnectionProgressContainer;
	private LinearLayout mConnectionConnectContainer;
	private LinearLayout mConnectionDisconnectContainer;
    private Animation mConnectionAnimation;

	private View mNetButton;
	private ImageView mNetButtonBackground;

	//Security warning icons
	private TextView mUnsafeAppsIco;
	private ImageView mUnsafeWifiIco;
	private ImageView mBlockedSitesIco;

	private TextView mConnectThroughLbl;
	/**
	 * Last VPN level reported to this fragment; updateUi compares it with mPrevStatus and redraws
	 * only when the two differ.
	 */
	private VpnStatus.ConnectionStatus mConnectingStatus = VpnStatus.ConnectionStatus.UNKNOWN_LEVEL;
	private ConnectionStatus mPrevStatus = null;
	private boolean mIsFlightMode = false;

	private TextView mUnsafeWifiName;

	private boolean mIsBinding = false;
	
	private View mGetFreeTraff;

	private IabHelper mHelper;

	private String mSelSrvName = "";
	
	/**
	 * One listener for all three warning icons; it picks the host action by comparing the clicked
	 * view with each icon field.
	 */
	private View.OnClickListener mSecWarnListener = new View.OnClickListener () {
		
		@Override
		public void onClick (View v) {
			if (v == mUnsafeAppsIco) {
				mActionsListener.showUnsafeAppsInfo();
			} else if (v == mUnsafeWifiIco) {
				mActionsListener.showUnsafeWifiInfo();
			} else if (v == mBlockedSitesIco) {
				mActionsListener.showBlockedSitesInfo();
			}
		}
	};
	
	private View.OnClickListener mOpenServersListListener = new View.OnClickListener () {
		
		@Override
		public void onClick (View v) {
			// Nothing happens until a server map exists. While a VPN start is recorded, a notice
			// dialog appears instead of the list, and a dialog already on screen is reused rather
			// than stacked.
			if (mServersMap != null && !mServersMap.isEmpty()) {
				if (mOpenVpnConnected) {
					if (mChngServDlg == null || !mChngServDlg.isShowing()) {
						mChngServDlg = new AlertDialog.Builder(getActivity()).setMessage(R.string.serv_sel_dlg)
																			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
																				 @Override
																				 public void onClick (DialogInterface dialogInterface, int which) {
																					 dialogInterface.dismiss();
																					 mChngServDlg = null;
																				 }
																			 }).create();
						mChngServDlg.show();
					}
				} else {
				    mActionsListener.onOpenServersListClicked(mServersMap, mSelSrvName, mIsPremium);
				}
			}
		}
	};
	private String mNewServName  = "";
	private AlertDialog mChngServDlg;
	private FCMHelper fcmHelper = null;
	// PUSH
    private String fcmToken = "";
    private boolean mTokenSent = false;
    private String mPurchaseToken = "";
    private String SEND_PURCHASE_URL;
	private String mGSMRegID = "";

	private boolean mExecNetButtonClick = false;

	private int mServerAnswerHash = 0 ;
	private AlertDialog mErrorDlg;
	private CheckInternetConnection mCheckInternetConnection = null;

	private ProgressDialog mPrgDialog;
	private TextView mUpgradePlanButton = null;
	/**
	 * Called by QuotaTask on its executor thread, not the UI thread, so view work is posted to the
	 * main thread and only plain fields are set directly.
	 */
	private final ServDataExchanger.OnQutoUpdated mQuotaUpdatedListener = new ServDataExchanger.OnQutoUpdated() {
		
		@Override
		public void onQuotaUpdated (final String vpnPlan, int accessLevel, String vpnAccess, String vpnData, boolean agreeToShowAds, final int timeLeft, FreeTraffOptions freeTrafficParams, boolean needShowAdMenuItem, int restrictTypeId) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					setCurrentRestrictType(restrictTypeId);
				}
			});
			if(freeTrafficParams != null) {
				System.out.println("FREETRAFOPT");
			} else {
				System.out.println("FREETRAFOPT - NULL");
			}
			// Any access level other than 0 counts as premium; for example 0 gives a free user and
			// 2 gives a premium one.
			boolean premiumUser = accessLevel != 0;
			
			// The flag is written to preferences only when it changes, so a steady answer every 10
			// seconds causes no repeated commits.
			if (mIsPremium != premiumUser) {
				Context context = mContext.get();
				if (context != null) {
					SharedPreferences pref = context.getSharedPreferences ("store", MODE_PRIVATE);
					Editor editor = pref.edit();
					editor.putBoolean (PREMIUM_KEY, premiumUser);
					editor.commit();
				}
			}
			
			// These fields are set on the polling thread before the UI runnable below reads them.
			mIsPremium = premiumUser;
			mVpnPlan = vpnPlan;
			mVpnData = vpnData;

			mFreeTraffOpt = freeTrafficParams;
			
			System.out.println("MainFragment.enclosing_method()");
			Activity activity = (Activity) mContext.get();
			if (activity == null) {
				System.err.println("Loss context");
				return;
			}
			
			activity.runOnUiThread (new Runnable() {
				@Override
				public void run() {
					// When the fragment is hidden the view updates are skipped, but the fields
					// above are already stored, so a later update or reopening shows the new
					// values.
					if(!isVisible()) {
						return;
					}
					
					if(mInterstitialWorker != null) {
						mInterstitialWorker.setAllowed (!mIsPremium);
					}
					// Recomputes mVpnAccess from the premium flag and current restriction type
					// before the host is told about the session.
					invalidateTimer();
					
					if(mCallbacks != null) {
						if(mIsConnected) {
							mCallbacks.onConnectedToSession();
						} else {
							mCallbacks.onDisconnectFromSession();
						}
					}
					
					mVpnPlanVal.setText(mVpnPlan);
					
					// The server decides whether the options menu, with its disable-ads item,
					// appears.
					setHasOptionsMenu(needShowAdMenuItem);
					
					// Premium users see the plan details and lose the upgrade buttons; free users
					// get the buttons back, while the plan details keep their current visibility.
					if (mIsPremium) {
						mProfileInfo.setVisibility(View.VISIBLE);
						mUpdateBtnsLo.setVisibility(View.GONE);
					} else {
						mUpdateBtnsLo.setVisibility(View.VISIBLE);
					}
					System.out.println("MainFragment.enclosing_method()2");
				}
				

			});

		}
	};
	
	/**
	 * A null answer means the auth request failed; error code 2001 makes the error dialog's retry
	 * button run initApp and auth again.
	 */
	private final ServDataExchanger.OnAuthListener mAuthListener = new ServDataExchanger.OnAuthListener() {
		
		@Override
		public void onAuth (ServAnswer answer) {
			if (answer == null) {
				setWaitScreen (false);
				mErrorCode = 2001;
				showErrorDialog();
				return;
			}
			
			Context context = mContext.get();
			if (context == null) {
				return;
			}
			Log.e("PUSH", "Auth completed!");
			if(fcmHelper == null) {
				// Push registration happens at most once per fragment instance, and only with Play
				// services and a non-empty token.
				if (FCMHelper.checkPlayServices(context) && answer != null && !TextUtils.isEmpty(answer.token)) {
					Log.i("PUSH", "Play services available!");
					fcmHelper = new FCMHelper(context, MainActivity.getTunOpt(context));
					fcmHelper.checkAndReg(answer.token, id -> {
						fcmToken = id;
						Log.i("PUSH", "ID Sent!");
					});
				}
			}
			
			// The server hash is also sent with each auth request; a nonzero hash equal to the
			// last one means the server list is unchanged. For example, two answers with hash 5 in
			// a row make the second only clear the wait screen.
			if(answer.dataHash != 0 && mServerAnswerHash != 0 && answer.dataHash == mServerAnswerHash) {
				setWaitScreen(false);
				return;
			}
			
			mServerAnswerHash = answer.dataHash;
			
			// The wait screen is raised only on the first load; setWaitScreen(false) at the end
			// balances it, and its counter clamps at zero when no raise happened.
			if(mServersMap == null) {
				setWaitScreen(true);
			}

			mToken = answer.token;
			mServersMap = answer.serversMap;

			if(mPreferences != null) {
                mPreferences.setNewUpgradeFragment(2);
            }

			// The token is committed right away so a restart can authenticate with it.
			SharedPreferences pref = context.getSharedPreferences ("store", MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString (TOKEN_KEY, mToken);
			editor.commit();
			setCurrentServer();
			
			// A stored purchase id is sent first; on success sendPurchaseId restarts the polling
			// itself, so polling starts here only when nothing is pending.
			String purchase = getDelayedPurchase();
			if(!purchase.isEmpty()) {
				sendPurchaseId (purchase);
			} else {
				if(mQuotaTaskExecutor == null) {
					mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
				}
				// Between runs the polling task waits in the queue, not among the active ones.
				if (mQuotaTaskExecutor.getActiveCount() == 0 && mQuotaTaskExecutor.getQueue().isEmpty()) {
					System.out.println("mQuotaTaskExecutor - 1");
					// The first poll runs at once and later ones 10 seconds after the previous run
					// ends.
					mQuotaTaskExecutor.scheduleWithFixedDelay(new QuotaTask(context, mToken, mQuotaUpdatedListener), 0, 10, TimeUnit.SECONDS);
				}
			}
			Log.d ("SecureVpn", "Server list updated.");
			updateUi(false);
			setWaitScreen (false);
		}
	};
	
	/**
	 * On pause the current restriction type is remembered; on resume any change made while paused
	 * is acted on and the access text is recomputed.
	 */
	private void setResumed(boolean state) {
		if(mIsResumed == state) {
			return;
		}
		mIsResumed = state;
		if(!state) {
			this.mPrePauseRestrictType = this.mCurrentRestrictType;
		} else {
			invalidateRestrictState();
			invalidateTimer();
		}
	}
	
	/**
	 * Repeating the same value does nothing, so the 10-second poll reports a restriction only once
	 * per change.
	 */
	private final void setCurrentRestrictType(int value) {
		if(this.mCurrentRestrictType == value) {
			return;
		}
		this.mCurrentRestrictType = value;
		invalidateRestrictState();
	}
	
	/**
	 * Acts only while resumed and only when the type differs from the last one handled. For
	 * example, last handled 0 and current 2 makes the host show restriction 2 and closes the VPN;
	 * a later poll still reporting 2 does nothing, and a drop to 0 is just recorded.
	 */
	private final void invalidateRestrictState() {
		if(!mIsResumed) {
			return;
		} else {
			if(mPrePauseRestrictType != this.mCurrentRestrictType) {
				mPrePauseRestrictType = mCurrentRestrictType;
				if(mCurrentRestrictType > 0) {
					this.mCallbacks.onClickedWhithRestrictions(mCurrentRestrictType);
					closeVPN();
				}
			}
		}
	}

	/**
	 * Premium gives "unlimited"; a free user with restriction type 2 or 3 gets the zero-left text
	 * and any other type the 20-left text. getString needs the fragment attached.
	 */
	private final void invalidateTimer() {
		if(this.mIsPremium) {
			this.mVpnAccess = "unlimited";
		} else {
			int restrictType = this.mCurrentRestrictType;
			if(restrictType == 2 || restrictType == 3) {
				this.mVpnAccess = getString(R.string.preffix_0_left);
			} else {
				this.mVpnAccess = getString(R.string.preffix_20_left);
			}
		}
	}
	
	public final int getCurrentRestrictType () {
		return mCurrentRestrictType;
	}
	
	/**
	 * The helper is fetched again from MainActivity before the result is checked; on success the
	 * inventory for both subscription SKUs is queried and handled by mGotInventoryListener.
	 */
	@Override
	public void onIabSetupFinished (IabResult result) {
		Log.d ("SecureVpn", "Setup finished.");
		mHelper = MainActivity.getAbHelper (getActivity());
		
		if (!result.isSuccess()) {
			Log.e ("SecureVpn", "Problem setting up in-app billing: " + result);
			return;
		}
		
		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Log.d ("SecureVpn", "Setup successful. Querying inventory.");
		List<String> subsSkus = new ArrayList<String>();
		subsSkus.add (getString (R.string.annual_subs));
		subsSkus.add (getString (R.string.monthly_subs));
		mHelper.queryInventoryAsync (true, subsSkus, mGotInventoryListener);
	}
	
	/**
	 * Lets the host run the same logic as a tap; does nothing before the widgets exist.
	 */
	public void clickConnectBtb() {
		if(mNetButtClickListener != null && mNetButton != null) {
			mNetButtClickListener.onClick(mNetButton);
		}
	}
	
	/**
	 * The chosen server is persisted before the VPN starts so other parts of the app read the
	 * server actually in use.
	 */
	private final void connectVPN() {
		Log.d("NET BUTTON CLICK", "NOT CONNECTED STATE");
		Application.sendEvent(getActivity(), "Button", "connected click", "");
		MainActivity.writeSelectedServer(getActivity(), mSelSrvName);
		
		openVPN();
	}

	/**
	 * Scans the running services for the OpenVPNService class name; a detached fragment reports
	 * false.
	 */
	private boolean isServiceRunning() {
		if(getActivity() == null) {
			return false;
		}
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (OpenVPNService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The context must be a MainActivity, since it is cast without a check. The purchase URL is a
	 * format string whose two %s take the token and purchase id.
	 */
	@Override
	protected final void onAttachedToContext (Context context) {
		super.onAttachedToContext (context);
		MainActivity activity = (MainActivity)context;
		mPreferences = ((Application)activity.getApplication()).getPreferences();
		mActionsListener = activity;
		mContext = new WeakReference<>(activity);
		mAppContext = activity.getApplicationContext();
		SEND_PURCHASE_URL = MainActivity.getTunOpt(activity) + "subscribe?token=%s&info=%s&brand=1";
		if(activity instanceof Callbacks) {
			mCallbacks = (Callbacks) activity;
		} else {
			throw new IllegalStateException ("Activity must implement fragment's callbacks.");
		}
		// When the service already runs, for example after the activity was recreated, the
		// fragment rebinds and starts in the connected state instead of waiting for a status
		// update.
		if(isServiceRunning()) {
			Intent intent = new Intent(getActivity(), OpenVPNService.class);
			intent.setAction("de.blinkt.openvpn.START_SERVICE");
			getActivity().bindService(intent, mConnection, Activity.BIND_AUTO_CREATE);
			mOpenVpnConnected = true;
			mConnectingStatus = ConnectionStatus.LEVEL_CONNECTED;
		}
	}
	
	/**
	 * Replacing the callbacks and dropping the preferences manager keeps late async results from
	 * reaching a detached activity.
	 */
	@Override
	public final void onDetach() {
		mCallbacks = DUMMY_CALLBACKS;
		mPreferences = null;
		super.onDetach();
	}
	
	private NotificationsManager mNotifications = null;
	
	private PreferencesManager mPreferences = null;
	
	@Override
	protected final void onCreate(Context context, Bundle savedInstanceState, Bundle passedBundle) {
	    super.onCreate(context, savedInstanceState, passedBundle);

		// Logs the options string obtained from the native library.
		Log.w(TAG, new String(NativeUtils.getOptions()));


		mNotifications = ((Application) getActivity ().getApplication ()).getNotifications ();

		// The handler and connectivity checker are created here, before the widgets, so the
		// checker can report through handleMessage from the start.
		createHandler();

		startDetectConnection();

		// A non-empty bundle is taken to hold the server list; onSaveState writes all four keys
		// together and only when the map has entries.
		if (!passedBundle.isEmpty()) {
			mToken = passedBundle.getString (TOKEN_KEY);
			mSelSrvName = passedBundle.getString (CUR_SRV_KEY);
			mIsPremium = passedBundle.getBoolean (PREMIUM_KEY);
			ArrayList<ServerDescription> srvLst = passedBundle.getParcelableArrayList (SERV_LST_KEY);
			mServersMap = new HashMap<String, ServerDescription>();
			for (ServerDescription desc : srvLst) {
				mServersMap.put (desc.name, desc);
			}
		} else {
			// Without a bundle, state comes from preferences. The server list is a string set of
			// names plus keys built as name + "url", "name", "al" and "flag", the same layout
			// saveServerList writes; without that set the map stays null.
			SharedPreferences pref = getActivity ().getSharedPreferences ("store", MODE_PRIVATE);
			mToken = pref.getString (TOKEN_KEY, "");
			mSelSrvName = MainActivity.readSelectedServer (getActivity());
			mIsPremium = pref.getBoolean (PREMIUM_KEY, false);
			Set<String> servList = pref.getStringSet ("servers", null);
			
			if (servList != null) {
				mServersMap = new HashMap<String, ServerDescription>();
				for (String servName : servList) {
					ServerDescription sdesc = new ServerDescription();
					sdesc.url = pref.getString (servName + "url", "");
					sdesc.name = pref.getString (servName + "name", "");
					sdesc.accessLevel = pref.getInt (servName + "al", 0);
					sdesc.flagName = pref.getString (servName + "flag", "");
					mServersMap.put (servName, sdesc);
				}
			}
		}
		// Initial airplane state; the flight-mode receiver keeps it current afterwards.
		mIsFlightMode = isAirplaneModeOn (getActivity());
		String loading = getString (R.string.loading_txt);
		
		mVpnData = loading;
		mVpnAccess = loading;
		mVpnPlan = loading;
		
		mConnectionAnimation = AnimationUtils.loadAnimation (getActivity(), R.anim.connection_progress);
		
		// initApp shows the offline error and returns false when there is no network; the billing
		// helper is only fetched when online.
		initApp();
	}
	
	/**
	 * Handler helpers are null-checked and idempotent; destroy sets the field to null so create
	 * can build a new one.
	 */
	private final void createHandler() {
		if(mBufferedHandler != null) {
			return;
		}
		mBufferedHandler = new BufferedHandler(this);
	}
	
	private final void destroyHandler() {
		if(mBufferedHandler == null) {
			return;
		}
		mBufferedHandler.onDestroy();
		mBufferedHandler = null;
	}
	
	private final void pauseHandler() {
		if(mBufferedHandler == null) {
			return;
		}
		mBufferedHandler.onPause();
	}
	
	private final void resumeHandler() {
		if(mBufferedHandler == null) {
			return;
		}
		mBufferedHandler.onResume();
	}
	
	/**
	 * Binds the views and their listeners, then starts the session work: a pending purchase, auth
	 * with polling, the server label, and the first connection drawing.
	 */
	@Override
	protected void onCreateWidgets (View view, OnClickListener clickListener) {
	    super.onCreateWidgets(view, clickListener);

		mInterstitialWorker = ((Application)getActivity().getApplication()).getInterstitialWorker();
		mCurrentServerLbl = (TextView) view.findViewById (R.id.current_server_lbl);
		
		
		mCurrentServerContainer = view.findViewById (R.id.current_server_container);
		mCurrentServerContainer.setOnClickListener (mOpenServersListListener);
		mUpdateBtnsLo = (LinearLayout) view.findViewById(R.id.upgrade_btns_lo);
		mVpnPlanVal = (TextView)view.findViewById(R.id.vpn_plan_val);
		mVpnPlanVal.setText(mVpnPlan);
		mProfileInfo = view.findViewById(R.id.vpn_plan_lbls_container);
		mProfileInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActionsListener.openProfile(mToken, mVpnPlan, mVpnAccess, mVpnData, mIsPremium);
			}
		});
		mNetButton = view.findViewById(R.id.click_acceptor);
		mNetButton.setOnClickListener (mNetButtClickListener);
		mNetButtonBackground = (ImageView) view.findViewById(R.id.connection_status_btn);
		mConnectionProgressContainer = (LinearLayout) view.findViewById(R.id.connection_progess_frame);
		mConnectionDisconnectContainer = (LinearLayout) view.findViewById(R.id.connection_disconnect_frame);
		mConnectionProgressImage = (ImageView) view.findViewById(R.id.con_btn_status_img);
		mConnectThroughLbl = (TextView)view.findViewById(R.id.connect_through_lbl);
		mConnectionConnectContainer = (LinearLayout)view.findViewById(R.id.connection_connect_container);
		mUpgradePlanButton = (TextView) view.findViewById(R.id.upgrade_btn);
		view.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActionsListener.onUpgradeVPNPlanClicked(mToken, 1);
			}
		});
		mGetFreeTraff = view.findViewById(R.id.free_mb_btn);
		mGetFreeTraff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActionsListener.onGetFreeTrafficClicked(mFreeTraffOpt);
			}
		});
		mUnsafeAppsIco = (TextView) view.findViewById (R.id.unsafe_apps_ico);
		mUnsafeAppsIco.setOnClickListener (mSecWarnListener);
		mUnsafeAppsIco.setText(Integer.toString(MainActivity.getApplicationCount(getActivity())));
		mUnsafeWifiIco = (ImageView) view.findViewById (R.id.unsafe_wifi_ico);
		mUnsafeWifiIco.setOnClickListener (mSecWarnListener);
		mBlockedSitesIco = (ImageView) view.findViewById (R.id.bloced_sites_ico);
		mBlockedSitesIco.setOnClickListener (mSecWarnListener);
		mUnsafeWifiName = (TextView) view.findViewById (R.id.unsafe_wifi_txt);
		// A pending button click draws the connecting state before any VPN status arrives.
		if (mExecNetButtonClick) {
			Log.d("CONNECT", "Main fragment");
			setConnectionState();
		}
		
		// updateUi returns early while the status equals mPrevStatus, so a fragment still at
		// UNKNOWN_LEVEL keeps its layout defaults until a real status comes in.
		mPrevStatus = ConnectionStatus.UNKNOWN_LEVEL;
		
		// With a token and servers already known, a stored purchase is sent now; otherwise the
		// token counts as sent, so the inventory listener later stores the purchase instead of
		// sending it.
		if(!mToken.isEmpty() && mServersMap != null) {
			Log.d("onCreate", "savedInstanceState != null");
			String purchase = getDelayedPurchase();
			if(!purchase.isEmpty()) {
				sendPurchaseId(purchase);
			} else {
				mTokenSent = true;
			}
		}
		// When sendAuth returns true, a new single-thread executor starts polling with the current
		// token, replacing the reference to the executor made at construction.
		if (ServDataExchanger.sendAuth (getActivity(), mToken, MainActivity.getTunOpt(mContext.get()), MainActivity.readReferrer(getActivity()),  mServerAnswerHash, mAuthListener)) {
			mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
			mQuotaTaskExecutor.scheduleWithFixedDelay(new QuotaTask(getActivity(), mToken, mQuotaUpdatedListener), 0, 10, TimeUnit.SECONDS);
		}
		// An empty selection lets setCurrentServer pick a default and download its keys; a known
		// name only updates the label here.
		if (mSelSrvName.isEmpty()) {
			setCurrentServer();
		} else {
			System.out.println("Init serv - " + mSelSrvName);
			mCurrentServerLbl.setText(mSelSrvName);
		}
		if (mExecNetButtonClick) {
			mNetButtClickListener.onClick (view);
		} else {
			showNotConnectedNotification();
			updateUi (false);
		}
	}

    @Override
    protected void onDestroyWidgets() {
        super.onDestroyWidgets();
    }

    /**
     * An ACTION_MAIN launch carrying the "areb" extra imports the profile from the files already
     * on disk and connects straight away when the import succeeds.
     */
    @Override
	public void onStart () {
		super.onStart();
		Intent intent = getActivity().getIntent();
		if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getBooleanExtra("areb", false)) {
			doImport();
			Log.d("onStart", "after doImport, mResult = " + mResult);
			if (mResult != null) {
				mNetButtClickListener.onClick(mNetButton);
			}
		}
		// Auth is sent again unless ServDataExchanger reports that the server list was already
		// requested.
		if(!ServDataExchanger.isServerListRequsted) {
			ServDataExchanger.sendAuth (getActivity(), mToken, MainActivity.getTunOpt(mContext.get()), MainActivity.readReferrer(getActivity()), mServerAnswerHash, mAuthListener);
		}
		updateUi(KEEP_CHECK);
		KEEP_CHECK = true;
	}
	
	private volatile BufferedHandler mBufferedHandler;
	
	/**
	 * The VpnStatus listeners and the network receiver are registered only between resume and
	 * pause, so state updates reach this fragment only while it is resumed.
	 */
	@Override
	public void onResume () {
		super.onResume();
		setResumed(true);
		resumeHandler();
		resumeDetectConnection();
		VpnStatus.addStateListener (this);
		VpnStatus.addByteCountListener (this);
		statrtNetworkChangingDetection (mAppContext);
		if(mIsConnected) {
			mCallbacks.onConnectedToSession();
		}
	}

	/**
	 * Undoes onResume in reverse order; setResumed(false) stores the restriction type so a change
	 * during the pause is caught on resume.
	 */
	@Override
	public void onPause () {
		stopNetworkChangingDetection (mAppContext);
		VpnStatus.removeStateListener (this);
		VpnStatus.removeByteCountListener (this);
		pauseDetectConnection();
		pauseHandler();
		setResumed(false);
		super.onPause();
	}
	
	/**
	 * Polling stops on every stop; the network receiver, flight-mode receiver or auth listener
	 * restart it when they find the executor null.
	 */
	@Override
	public void onStop() {
		if(mQuotaTaskExecutor != null) {
			mQuotaTaskExecutor.shutdownNow();
			mQuotaTaskExecutor = null;
		}
		super.onStop();
	}
	
	/**
	 * Writes nothing for a null or empty map, leaving earlier entries in place. For a server named
	 * "DE" the keys are "DEurl", "DEname", "DEal" and "DEflag", matching the reader in onCreate.
	 */
	private void saveServerList(SharedPreferences.Editor editor) {
		if (mServersMap != null && !mServersMap.isEmpty()) {
			Set<String> servList = mServersMap.keySet();
			editor.putStringSet ("servers", servList);
			for (String servName : servList) {
				editor.putString (servName + "url", mServersMap.get (servName).url);
				editor.putString (servName + "name", mServersMap.get (servName).name);
				editor.putInt (servName + "al", mServersMap.get (servName).accessLevel);
				editor.putString (servName + "flag", mServersMap.get (servName).flagName);
			}
		}
	}
	
	/**
	 * Saves token, premium flag and servers with apply, which writes in the background, and
	 * unbinds only when a service instance was received; unbinding a connection that is no longer
	 * bound throws, hence the catch.
	 */
	@Override
	public void onDestroy() {
		MainActivity.freeAbHelper();
		Context context = mContext.get();
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences ("store", MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString (TOKEN_KEY, mToken);
			editor.putBoolean (PREMIUM_KEY, mIsPremium);
			if (mServersMap != null) {
				saveServerList (editor);
			}
			editor.apply();
			try {
				if (mService != null) {
					context.unbindService(mConnection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The executor is shut down here only while a task is running.
		if (mQuotaTaskExecutor != null && mQuotaTaskExecutor.getActiveCount() > 0) {
			System.out.println("shutdown");
			mQuotaTaskExecutor.shutdownNow();
			mQuotaTaskExecutor = null;
		}
		stopDetectConnection();
		destroyHandler();
		mNotifications = null;
		super.onDestroy();
	}
	
	/**
	 * Used when the connect button is pressed; it does nothing after onDestroy, when
	 * mNotifications is null. handleMessage stops the checker after each result, so a later call
	 * builds a new one.
	 */
	public final void checkInternetConnection() {
		if(mNotifications == null) {
			return;
		}
		startDetectConnection();
		resumeDetectConnection();
	}

	private final void startDetectConnection() {
		if(mCheckInternetConnection != null) {
			return;
		}
		mCheckInternetConnection = new CheckInternetConnection(this);
	}

	private final void stopDetectConnection() {
		if(mCheckInternetConnection == null) {
			return;
		}
		mCheckInternetConnection.close();
		mCheckInternetConnection = null;
	}

	private final void pauseDetectConnection() {
		if(mCheckInternetConnection == null) {
			return;
		}
		mCheckInternetConnection.onPause();
	}

	private final void resumeDetectConnection() {
		if(mCheckInternetConnection == null) {
			return;
		}
		mCheckInternetConnection.onResume();
	}
	
	/**
	 * The bundle is filled only when servers are known, but the preferences are rewritten and
	 * committed synchronously every time.
	 */
	@Override
	protected final void onSaveState (Bundle outState) {
		if (mServersMap != null && !mServersMap.isEmpty()) {
			outState.putString (TOKEN_KEY, mToken);
			outState.putString (CUR_SRV_KEY, mSelSrvName);
			outState.putBoolean (PREMIUM_KEY, mIsPremium);
			outState.putParcelableArrayList (SERV_LST_KEY, new ArrayList<ServAnswer.ServerDescription> (mServersMap.values()));
		}
		SharedPreferences.Editor editor = getActivity().getSharedPreferences ("store", MODE_PRIVATE).edit();
		saveServerList (editor);
		editor.commit();
		super.onSaveState(outState);
	}
	
	/**
	 * Also called directly by openVPN with null data when VPN permission was already granted, so
	 * it cannot rely on the intent.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		Context context = mContext.get();
		if(context == null) {
			return;
		}
		
		Log.d ("SecureVpn", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		
		if (requestCode == START_VPN_PROFILE) {
			if (resultCode == Activity.RESULT_OK) {
				// An interstitial may appear while the service starts; the toast tells the user
				// that connecting continues behind it.
				if(mInterstitialWorker != null) {
					if(mInterstitialWorker.show ()) {
						Toast.makeText (getActivity(), R.string.connecting_state, Toast.LENGTH_LONG).show();
					}
				}
				// The profile is imported now if keys arrived before this point without an import;
				// when the import fails nothing is started.
				if (mResult == null) {
					doImport();
				}
				if (mResult != null) {
					VPNLaunchHelper.startOpenVpn(mResult, getActivity ().getBaseContext());
					Intent intent = mResult.getStartServiceIntent(getActivity());
					intent.setAction("de.blinkt.openvpn.START_SERVICE");
					// Binding hands the service instance to mConnection, which closeVPN later
					// needs to stop the tunnel.
					getActivity().bindService(intent, mConnection, Activity.BIND_AUTO_CREATE);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Reporting the cancel through VpnStatus lets every state listener, this fragment
				// included when resumed, see the not-connected level.
				VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
				setNotConnectedState();
			}
		} else {
			Log.d ("SecureVpn", "onActivityResult handled by IABUtil.");
		}
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_fragment, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_disable_ads:
			return true;
			
		}
		return super.onOptionsItemSelected (item);
	}
	
	/**
	 * Goes through the same click listener as a tap; does nothing before the widgets exist.
	 */
	public final void onProfileClick() {
		if(mProfileInfo == null) {
			return;
		}
		mProfileInfo.performClick();
	}
	
	/**
	 * The id is committed under "pchid" and the premium flag set before any network call, so a
	 * failed upload is retried after the next successful auth via getDelayedPurchase.
	 */
	private void sendPurchaseId(final String purchaseID) {
		
		SharedPreferences pref = getActivity().getSharedPreferences ("store",
				MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString ("pchid", purchaseID);
		editor.putBoolean (PREMIUM_KEY, true);
		editor.commit();
		new AsyncTask<String, Void , Boolean>() {
			
			private boolean sendData (String token, String purchaseID) {
				boolean result = false;
				HttpURLConnection connection = null;
				try {
					URL url = new URL (String.format (SEND_PURCHASE_URL, token, purchaseID));
					// the query carries the tokens, so only host and path are logged
					Log.e ("SecureVpn", "Connection URL: " + url.getHost() + url.getPath());
					connection = (HttpURLConnection)url.openConnection();
					// With 5-second connect and read timeouts each attempt takes at most about 10
					// seconds, and up to six attempts run.
					connection.setConnectTimeout (5000);
					connection.setReadTimeout (5000);
					connection.connect();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.e ("SecureVpn", "Server response: " + connection.getResponseMessage());
						return false;
					}
					Log.i ("SecureVpn", "SERVER RESPONSE: "
							            + connection.getResponseMessage());
					result = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					connection.disconnect();
				}
				
				return result;
			}
			
			@Override
			protected Boolean doInBackground (String... params) {
				boolean result = false;
				// Up to three attempts with the current URL; for example a failed first attempt
				// and a successful second one end the loop with true and skip the fallback below.
				for (int i = 0; i < 3; i++) {
					result = sendData (params[0], params[1]);
					if (result) {
						break;
					}
				}
				if (!result) {
					Context context = mContext.get();
					if(context == null) {
						return result;
					}
					// The base address is read again from the current tunnel options before three
					// more attempts.
					SEND_PURCHASE_URL = MainActivity.getTunOpt(context) + "subscribe?token=%s&info=%s&brand=1";
					for (int i = 0; i < 3; i++) {
						result = sendData (params[0], params[1]);
						if (result) {
							break;
						}
					}
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute (Boolean result) {
				if (result) {
					Context context = mContext.get();
					if(context == null) {
						return;
					}
					SharedPreferences pref = context.getSharedPreferences ("store",
							MODE_PRIVATE);
					Editor editor = pref.edit();
					editor.remove ("pchid");
					editor.commit();
					mTokenSent = true;
					
					if (mQuotaTaskExecutor != null) {
						mQuotaTaskExecutor.shutdownNow();
					}
					mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
					System.out.println("mQuotaTaskExecutor - 3");
					mQuotaTaskExecutor.scheduleWithFixedDelay(new QuotaTask(context, mToken, mQuotaUpdatedListener), 0, 10, TimeUnit.SECONDS);
				}
			}
			
		}.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, mToken,
				purchaseID);
		
	}
	
	public FreeTraffOptions mFreeTraffOpt;
	/**
	 * Handles the billing result. Errors whose message contains the -1003 or -1005 codes only
	 * clear the wait screen; other errors also show an alert.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener () {
		public void onIabPurchaseFinished (IabResult result, Purchase purchase) {
			Log.d ("SecureVpn", "Purchase finished: " + result + ", purchase: "
			            + purchase);
			
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}
			
			if (result.isFailure()) {
				if(result.getMessage().contains("-1003:Purchase")) {
					Log.e("PURCHASING", "Error 1003");
					setWaitScreen(false);
					return;
				}
				if(result.getMessage().contains("-1005:User cancelled")) {
					setWaitScreen (false);
					return;
				}
				complain ("Error purchasing: " + result);
				setWaitScreen (false);
				return;
			}
			
			// Either subscription SKU is reported to the server and logged as an add-to-cart
			// event.
			if (purchase.getSku().equals(getString(R.string.annual_subs))
			    || purchase.getSku().equals(getString(R.string.monthly_subs))) {
				mPurchaseToken = purchase.getToken();
				sendPurchaseId (mPurchaseToken);
				Log.d ("SecureVpn", "Premium subscription purchased.");
				if (getActivity() != null) {
					AppEventsLogger logger = ((Application)getActivity().getApplication()).getAppEventsLogger();
 					Bundle addToCartParams = new Bundle();
					addToCartParams.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
					addToCartParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,
							"product");
					addToCartParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
							"subscription");
					addToCartParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
					logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, 1.0,
							addToCartParams);
				}
				
				// The price lookup queries the billing inventory for this SKU, which is done on a
				// separate thread instead of the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String sku = purchase.getSku();
							List<String> skus = new ArrayList<String>(Arrays.asList(sku));
							Inventory inventory = mHelper.queryInventory(true, skus);
							if (inventory == null) {
								Log.e(TAG, "query purchase details: query inventory error");
								return;
							}
							SkuDetails details = inventory.getSkuDetails(sku);
							if (details == null) {
								Log.e(TAG, "query purchase details: query sku details error");
								return;
							}
							String currencyCode = details.getCurrencyCode();
							// Prices come in micro-units, so 4990000 micros gives 4.99 in the
							// listed currency.
							double price = (double)details.getMicrosPrice() / 1000000L;
							String orderId = purchase.getOrderId();
							Log.d(TAG, "ECOMMERCE_PURCHASE params: price=" + price + "\n currency code = " + currencyCode + "\n transaction_id = " + orderId);

							Bundle params = new Bundle();
							params.putDouble(FirebaseAnalytics.Param.VALUE, price);
							params.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
							params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
							FirebaseAnalytics firebaseAnalytics = ((Application) getActivity().getApplication()).getFirebaseAnalytics();
							firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
							Log.d(TAG, "ECOMMERCE_PURCHASE has been sent");
						} catch (IabException e) {
							e.printStackTrace();
							Log.e(TAG, "query purchase details global error");
						}
					}
				}).start();


				updateUi (false);
				setWaitScreen (false);
				
			}
		}
	};
	
	int hasNewUpgradeFragment = 0;
	boolean hasMonthlySubs = false;
	private InterstitialWorker mInterstitialWorker = null;
	/**
	 * The token is passed as the purchase's developer payload; initApp must have set mHelper, and
	 * any exception is only logged.
	 */
	public void buyMonthlySubs (int newUpgradeFragment) {
		try {
			hasNewUpgradeFragment = newUpgradeFragment;
			hasMonthlySubs = true;
			mHelper.launchPurchaseFlow (getActivity(), getString (R.string.monthly_subs), "subs", RC_REQUEST, mPurchaseFinishedListener, mToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	public void buyAnnualSubs (int newUpgradeFragment) {
		try {
			hasNewUpgradeFragment = newUpgradeFragment;
			hasMonthlySubs = false;
			mHelper.launchPurchaseFlow (getActivity(), getString (R.string.annual_subs), "subs", RC_REQUEST, mPurchaseFinishedListener, mToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a fixed SKU string and, unlike the other two buy methods, lets exceptions from the
	 * purchase flow propagate.
	 */
	public void buyTrialSubs (int newUpgradeFragment) {
		hasNewUpgradeFragment = newUpgradeFragment;
		hasMonthlySubs = false;
		mHelper.launchPurchaseFlow (getActivity(), "base3_premium_trial_m", "subs", RC_REQUEST, mPurchaseFinishedListener, mToken);
	}
	
	/**
	 * The error dialog's retry uses the return value: only a true result resends auth.
	 */
	boolean initApp() {
		if(!MainActivity.isOnline(getActivity())) {
			mErrorCode = 2003;
			showErrorDialog();
			return false;
		}
		mHelper = MainActivity.getAbHelper(getActivity());
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		return true;
	}
	
	/**
	 * Stores mPurchaseToken so the next successful auth sends it.
	 */
	private void writeDelayedPurchase() {
		Context context = getActivity();
		SharedPreferences pref = context.getSharedPreferences ("store", MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString ("pchid", mPurchaseToken);
		editor.commit();
	}
	
	/**
	 * Returns "" when detached or when nothing is stored; callers treat an empty string as no
	 * pending purchase.
	 */
	private String getDelayedPurchase() {
		if(getActivity() == null) {
			return "";
		}
		String purchase = "";
		SharedPreferences pref;
		
		pref = getActivity().getSharedPreferences ("store", MODE_PRIVATE);
		if (pref.contains ("pchid")) {
			
			purchase = pref.getString ("pchid", "");
		}
		
		return purchase;
	}
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
			new IabHelper.QueryInventoryFinishedListener () {
				public void onQueryInventoryFinished (IabResult result,
						Inventory inventory) {
					Log.d ("SecureVpn", "Query inventory finished.");
					
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) {
						return;
					}
					
					// Is it a failure?
					if (result.isFailure()) {
						Log.e ("SecureVpn", "Failed to query inventory: " + result);
						return;
					}
					
					Log.d ("SecureVpn", "Query inventory was successful.");
					
					// Do we have the premium upgrade?
					Purchase monthlySubs = inventory
							.getPurchase (getString (R.string.monthly_subs));
					// verifyDeveloperPayload returns true, so any owned purchase of the SKU counts
					// as a subscription.
					mSubscribedToMonthlySubs = (monthlySubs != null && verifyDeveloperPayload (monthlySubs));
					Purchase annualSubs = inventory
							.getPurchase (getString (R.string.annual_subs));
					mSubscribedToAnnualSubs_50 = (annualSubs != null && verifyDeveloperPayload (annualSubs));
					
					if(getActivity() == null) {
						return;
					}
					FirebaseAnalytics firebaseAnalytics = ((Application)getActivity().getApplication()).getFirebaseAnalytics();

					if (!mSubscribedToMonthlySubs && !mSubscribedToAnnualSubs_50) {
						firebaseAnalytics.setUserProperty(FIREBASE_USER_TYPE, FIREBASE_FREE_USER);
					} else {
						// When both subscriptions are owned, the monthly one decides the token and
						// user type.
						if(mSubscribedToMonthlySubs) {
							mPurchaseToken = monthlySubs.getToken();
							firebaseAnalytics.setUserProperty(FIREBASE_USER_TYPE, FIREBASE_MOUNTLY_USER);
						} else if (mSubscribedToAnnualSubs_50) {
							mPurchaseToken = annualSubs.getToken();
							firebaseAnalytics.setUserProperty(FIREBASE_USER_TYPE, FIREBASE_ANNUAL_USER);
						}

						// The token goes out at once only if no upload is recorded yet and an auth
						// token exists; otherwise, including after mTokenSent was set, it is
						// stored and sent after the next auth.
						if (!mTokenSent &&
								!mToken.isEmpty()) {
							sendPurchaseId(mPurchaseToken);
						} else {
							writeDelayedPurchase();
						}
					}
					
					setWaitScreen (false);
					Log.d ("SecureVpn", "Initial inventory query finished; enabling main UI.");
				}
			};
	
	/**
	 * Shown only while the fragment is visible; it cannot be cancelled, so the user must retry or
	 * quit, and both buttons go to onClick with mErrorCode deciding the retry.
	 */
	private void showErrorDialog() {
		if(!isVisible()) {
			return;
		}
		
		mErrorDlg = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error_dlg_title)
			.setMessage(R.string.error_dlg_msg)
			.setPositiveButton(R.string.error_dlg_positive_btn_txt, this)
			.setNegativeButton(R.string.error_dlg_negative_btn_txt, this)
			.setCancelable(false)
			.create();
		mErrorDlg.show();
	}
	
	/**
	 * Serves the error dialog and the cancel-connection dialog; the error dialog is recognised by
	 * identity, and a positive answer in any other dialog closes the VPN.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		if(dialogInterface == mErrorDlg) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mErrorDlg.dismiss();
				mErrorDlg = null;
				// Each retry first resets the code to 2000 so a new failure sets its own code:
				// 2001 and 2003 rerun initApp and auth, 2002 downloads the selected server's keys
				// again.
				switch (mErrorCode) {
					case 2001:
						mErrorCode = 2000;
						if(initApp()) {
							setWaitScreen(true);
							ServDataExchanger.sendAuth (getActivity(), mToken, MainActivity.getTunOpt(mContext.get()), MainActivity.readReferrer(getActivity()), mServerAnswerHash, mAuthListener);
						}
						break;
					case 2002:
						mErrorCode = 2000;
						setWaitScreen(true);
						// Requires the selected name to be a key of mServersMap.
						ServDataExchanger.downloadKeys (getActivity(), mServersMap.get(mSelSrvName).url, mToken, mKeysListener);
						break;
					case 2003:
						mErrorCode = 2000;
						if(initApp()) {
							setWaitScreen(true);
							ServDataExchanger.sendAuth (getActivity(), mToken, MainActivity.getTunOpt(mContext.get()), MainActivity.readReferrer(getActivity()), mServerAnswerHash, mAuthListener);
						}
						break;
					default:
						break;
				}
								
			}
			else {
				// Declining the error dialog closes the whole activity.
				mErrorDlg.dismiss();
				getActivity().finish();
			}
		} else {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				closeVPN();
			}
		}
	}
	
	
	/**
	 * Connecting-type levels ask for confirmation before closing; connected disconnects; any other
	 * level only records the wish to connect and starts the internet check, and handleMessage
	 * connects when that check reports a connection.
	 */
	private final OnClickListener mNetButtClickListener = new OnClickListener() {
		
		@Override
		public void onClick (View v) {
			Log.d("NET BUTTON CLICK", "mService = " + mService);
			
			if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
					mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
					mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK ||
					mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
				Log.d("NET BUTTON CLICK", "CONNECTING STATE");
				closeVPNwithDialog();
			} else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
				Log.d("NET BUTTON CLICK", "CONNECTED STATE");
				Application.sendEvent(getActivity(), "Button", "disconnected click", "");
				
				// When no rate dialog is shown, an ad is owed; setNotConnectedState shows it once
				// the disconnect arrives.
				if(!showRateDialogIfConditionOk()) {
					mNeedShowAds = true;
				}
				closeVPN();
			} else {
				mShouldConnect = true;
				checkInternetConnection();
			}
		}
	};


    private boolean mNeedShowAds = false;

	boolean mHasRateDialog = false;
	boolean mShowIterstitial = false;
	private boolean mIsConnected = false;
	private final Random mRandom = new Random(System.currentTimeMillis());

	/**
	 * Both buttons go to this fragment's onClick; since this dialog is not mErrorDlg, "yes" closes
	 * the VPN and "no" just dismisses.
	 */
	private void closeVPNwithDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set the dialog title
		builder.setTitle(R.string.title_cancel)
				.setMessage(R.string.cancel_connection_query)
				// Set the action buttons
				.setNegativeButton(android.R.string.no, this)
				.setPositiveButton(android.R.string.yes, this)
				.show();
	}
	
	void complain (String message) {
		Log.e ("SecureVpn", "**** PURCHASE Error: " + message);
		alert ("Error: " + message);
	}
	
	void alert (String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder (getActivity());
		bld.setMessage (message);
		bld.setNeutralButton ("OK", null);
		Log.d ("SecureVpn", "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	private void log(String message ) {
		Log.d ("network", message);
	}
	
	/**
	 * Choosing the current server again does nothing, which avoids another key download.
	 */
	public void setNewSrvName (String name) {
		if (name.equals (mSelSrvName)) {
			return;
		}
		
		mSelSrvName = name;
		setCurrentServer();
	}
	
	/**
	 * Resolves the selected server and downloads its keys. The name is persisted first, even
	 * before the server map is known.
	 */
	private void setCurrentServer() {
		if(getActivity() == null) {
			return;
		}
		MainActivity.writeSelectedServer (getActivity(), mSelSrvName);
		if (mServersMap == null) {
			return;
		}
		if(mIsSetingPrevKeys) {
			mIsSetingPrevKeys = false;
			return;
		}
		
		// With no selection, the first server whose num is 0 is taken; HashMap order decides which
		// one when several match.
		if (mSelSrvName.isEmpty()) {
			for (String key : mServersMap.keySet()) {
				ServerDescription desc = mServersMap.get (key);
				if (desc.num == 0) {
					mSelSrvName = desc.name;
					break;
				}
			}
		}
		
		ServerDescription desc = null;
		
		// An unknown name falls back to the first key of the map, and that key becomes the
		// selection.
		if (mServersMap.containsKey (mSelSrvName)) {
			desc = mServersMap.get (mSelSrvName);
		} else {
			if (!mServersMap.isEmpty()) {
				String srvName = mServersMap.keySet().iterator().next();
				desc = mServersMap.get (srvName);
				mSelSrvName = srvName;
			}
		}
		
		// For example, a free user whose selection is a premium server still gets its keys
		// downloaded now, but the next call only clears the flag and returns.
		if(desc != null && desc.accessLevel == ServerDescription.PREMIUM_LEVEL && !mIsPremium) {
			mIsSetingPrevKeys = true;
		}
		System.out.println("Set serv - " + mSelSrvName);
		mCurrentServerLbl.setText (mSelSrvName);
		
		if (desc == null) {
			return;
		}
		
		ServDataExchanger.downloadKeys (getActivity(), desc.url, mToken, mKeysListener);
	}
	
	/**
	 * Downloaded keys are imported into a profile, and the launching intent's extras decide the
	 * next step: "notifid" goes to the host, "startnot" clicks the button, and "stopnot" clicks it
	 * only while connected. A failed download sets error code 2002 for the retry dialog.
	 */
	private ServDataExchanger.OnKeysDownloaded mKeysListener = new ServDataExchanger.OnKeysDownloaded () {
		
		@Override
		public void onKeysDownloaded (boolean keysDownloaded) {
			setWaitScreen (false);
			if (keysDownloaded) {
				doImport();
				Log.d("OnKeysDownloaded","after doImport()");
				Context context = mContext.get();
				if(context == null) {
					return;
				}
				Intent intentParam = ((Activity)context).getIntent();
				if (intentParam == null) {
					return;
				}
				Bundle extras = intentParam.getExtras();
				if (extras != null) {
					if (extras.containsKey("notifid")) {
						mActionsListener.newIntent (intentParam);
					} else if (extras.containsKey ("startnot")) {
						mNetButtClickListener.onClick (mNetButton);
					} else if (extras.containsKey ("stopnot")
                            && mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
						mNetButtClickListener.onClick (mNetButton);
					}
				}
			} else {
				mErrorCode = 2002;
				showErrorDialog();
			}
		}
		
	};
    /**
     * Reference-counted: the dialog appears on the first raise and closes when the count returns
     * to zero. For example true, true, false leaves it showing at 1; another false dismisses it;
     * one more false drops to -1, is clamped to 0 and does nothing.
     */
    private void setWaitScreen (boolean state) {
		Log.d("setWaitScreen", "---------------------------------");
		Log.d("setWaitScreen", "Start, mWaitScreenCounter = " + mWaitScreenCounter);
		if (state) {
			Log.d("setWaitScreen", "Set is TRUE");
			mWaitScreenCounter++;
			if(mWaitScreenCounter > 1) {
				return;
			}
			mPrgDialog = new ProgressDialog (getActivity());
			mPrgDialog.setCancelable(false);
			mPrgDialog.show();
		} else {
			Log.d("setWaitScreen", "Set is False");
			mWaitScreenCounter--;
			if(mWaitScreenCounter > 0) {
				return;
			}
			if(mWaitScreenCounter < 0) {
				mWaitScreenCounter = 0;
				return;
			}

			if(mPrgDialog != null) {
				mPrgDialog.dismiss();
				mPrgDialog = null;
			}
		}
	}
	
	private int mWaitScreenCounter;
	
	/**
	 * Needs mResult to be set. Despite their names, the four profile fields receive the file
	 * contents read by MainActivity.getFileContent, and the PKCS12 field is cleared.
	 */
	private final void loadData() {
		if(getActivity() == null) {
			return;
		}
		File cert = new File (getActivity().getFilesDir(), CA_CERT);
		mResult.mCaFilename = MainActivity.getFileContent (cert);
		cert = new File (getActivity().getFilesDir(), CLIENT_CERT);
		mResult.mClientCertFilename = MainActivity.getFileContent (cert);
		cert = new File (getActivity().getFilesDir(), CLIENT_KEY);
		mResult.mClientKeyFilename = MainActivity.getFileContent (cert);
		cert = new File (getActivity().getFilesDir(), TA_KEY);
		mResult.mTLSAuthFilename = MainActivity.getFileContent (cert);
		mResult.mPKCS12Filename = null;
	}
	
	/**
	 * Builds the profile from the config file, fills in the key material, names it and registers
	 * and saves it with ProfileManager. Any read or parse error leaves mResult null; a missing
	 * context returns with mResult unchanged.
	 */
	void doImport() {
		ConfigParser cp = new ConfigParser();
		try {
			Context context = mContext.get();
			if(context == null) {
				return;
			}
			try (InputStreamReader isr = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), CONFIG_VPN)))) {
				cp.parseConfig(isr);
			}
			mResult = cp.convertProfile();
			loadData();
			mResult.mName = "securevpn";
			log ("Import_done");
			ProfileManager.getInstance (context).addProfile (mResult);
			ProfileManager.getInstance(context).saveProfile (context, mResult);
			return ;
		} catch (IOException | ConfigParser.ConfigParseError e) {
			log ("Error_reading_config_file");
			log (e.getLocalizedMessage());
		}
		mResult = null;
	}
	
	private int mErrorCode = 2000;

	/**
	 * VpnService.prepare returns an intent only when the user still has to grant permission; its
	 * result arrives in onActivityResult, otherwise that method is called right away.
	 */
	private void openVPN () {
		Log.d("OPENVPN", "openVPN()");
		Context context = mContext.get();
		if (context == null) {
			return;
		}
		System.err.println("code1");
		Intent intent = VpnService.prepare (context);
		
		if (intent != null) {
			log ("Strarting vpn");
			try {
				startActivityForResult (intent, START_VPN_PROFILE);
			} catch (ActivityNotFoundException ane) {
				log ("Strarting error: " + ane.getMessage());
			}
		} else {
			// VPN permission already granted
			onActivityResult (START_VPN_PROFILE, Activity.RESULT_OK, null);
		}
		// Set whether or not the permission dialog succeeds; it makes the server-list tap show a
		// notice, and closeVPN clears it.
		mOpenVpnConnected = true;
	}
	
	private boolean mOpenVpnConnected = false;
	/**
	 * Marks the profile disconnected, then stops the tunnel three ways: a bound service with
	 * management stops and is unbound; a bound service without management is retried by
	 * mStatusChecker every 250 ms; with no bound service, binding with the disconnect action asks
	 * the service to stop.
	 */
	private void closeVPN () {
		System.out.println("MainFragment.closeVPN()");
		Context context = mContext.get();
		if(context != null) {
			ProfileManager.setConntectedVpnProfileDisconnected(mContext.get());
		}
		if (mService != null) {
			if (mService.getManagement() != null) {
				mService.getManagement().stopVPN(true);
				if(context != null) {
					try {
						context.unbindService(mConnection);
					} catch (IllegalArgumentException exception) {
						exception.printStackTrace();
					}
				}
			} else {
				mStatusChecker.run();
			}
		} else {
			if(mResult != null) {
				Intent intent = mResult.getStartServiceIntent(getActivity());
				intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
				getActivity().bindService(intent, mConnection,
						Activity.BIND_AUTO_CREATE);
			}
		}

		// The status is reset without a redraw; the screen changes when VpnStatus reports the new
		// level.
		mConnectingStatus = ConnectionStatus.UNKNOWN_LEVEL;
		mOpenVpnConnected = false;
	}
	
	
	/**
	 * Written by mConnection on binding and cleared when the service disconnects; volatile because
	 * other threads also read it.
	 */
	private volatile OpenVPNService mService;
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			System.out.println("Connected");
			LocalBinder binder = (LocalBinder)service;
			mService = binder.getService();
			Log.d("OPENVPN", "onServiceConnected, mService = " + mService);
		}
		
		@Override
		public void onServiceDisconnected (ComponentName className) {
			System.out.println("Disconnected");
			mService = null;
		}
	};
	
	/**
	 * After a user disconnect an owed interstitial is shown; if it cannot be shown, or when none
	 * was owed and no rate dialog or ad is pending, invalidateConnection checks for a queued
	 * connect request.
	 */
	private void setNotConnectedState() {
		if(getActivity() == null) {
			return;
		}
		mIsConnected = false;
		if(mNeedShowAds) {
			mNeedShowAds = false;
			if(!mInterstitialWorker.show()) {
				invalidateConnection();
			} else {
				mShowIterstitial = true;
			}
		} else if(!mHasRateDialog && !mShowIterstitial){
			invalidateConnection();
		}
		Log.d("UPDATE_UI", "setNotConnectedState()");
		mUnsafeAppsIco.setClickable(true);
		mUnsafeAppsIco.setBackgroundDrawable (
				getResources().getDrawable (R.drawable.ic_action_apps_unsafe));
		mUnsafeWifiIco.setClickable(true);
		mUnsafeWifiIco.setImageDrawable(
				getResources().getDrawable (getUnsafeConnectionIcon()));
		mBlockedSitesIco.setClickable(true);
		mBlockedSitesIco.setImageDrawable (
				getResources().getDrawable (R.drawable.ic_action_websites_unsafe));
		mConnectionDisconnectContainer.setVisibility(View.VISIBLE);
		mConnectionProgressContainer.setVisibility(View.GONE);
		mConnectionConnectContainer.setVisibility(View.GONE);
		Animation animation = mConnectionProgressImage.getAnimation();

		if(animation != null) {
			animation.reset();
		}

		mNetButtonBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_connect_txt));
		mActionsListener.setToolbarColor(getResources().getColor(R.color.button_fillings_orange));
		mConnectThroughLbl.setText(getString(R.string.servers_list_promt));
		if(mCallbacks != null) {
			mCallbacks.onDisconnectFromSession();
		}

		mUpgradePlanButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mUpgradePlanButton.setText(R.string.main_get_more_with_premium);
	}
	
	/**
	 * The progress animation starts only when none is attached or it is not initialised, so
	 * repeated connecting updates do not restart it.
	 */
	private void setConnectionState() {
		Log.d("UPDATE_UI", "setConnectionState()");
		
		mUnsafeAppsIco.setClickable(false);
		mUnsafeWifiIco.setClickable(false);
		mBlockedSitesIco.setClickable(false);
		
		mConnectionConnectContainer.setVisibility(View.GONE);
        mConnectionDisconnectContainer.setVisibility(View.GONE);
		if (mConnectionProgressImage.getAnimation() == null
		    || !mConnectionProgressImage.getAnimation().isInitialized()) {
		    mConnectionProgressContainer.setVisibility(View.VISIBLE);
			mConnectionProgressImage.startAnimation (mConnectionAnimation);
		}
		Log.d("UPDATE_UI", "setConnectionState() step 2");
		mNetButtonBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_connecting));
		mActionsListener.setToolbarColor (getResources().getColor (
				R.color.button_fillings_orange));
	}
	
	/**
	 * invalidateConnection runs first so a queued disconnect request from exec can be honoured
	 * once the connection is up.
	 */
	private void setConnectedState() {
		mIsConnected = true;
		
		invalidateConnection();
		
		Log.d("UPDATE_UI", "setConnectedState()");
		mUnsafeAppsIco.setClickable(false);
		mUnsafeAppsIco.setBackgroundDrawable (
				getResources().getDrawable (R.drawable.ic_action_apps_safe));
		mUnsafeWifiIco.setClickable(false);
		mUnsafeWifiIco.setImageDrawable (
				getResources().getDrawable (getSafeConnectionIcon()));
		mBlockedSitesIco.setClickable(false);
		mBlockedSitesIco.setImageDrawable (
				getResources().getDrawable (R.drawable.ic_action_websites_safe));
		mConnectionProgressContainer.setVisibility(View.GONE);
		mConnectionDisconnectContainer.setVisibility(View.GONE);
		Animation animation = mConnectionProgressImage.getAnimation();
		if(animation != null) {
			animation.reset();
		}
		mConnectionConnectContainer.setVisibility(View.VISIBLE);

		mNetButtonBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_disconnect));
		mConnectThroughLbl.setText(getString(R.string.servers_list_promt_connected));
		mActionsListener.setToolbarColor(getResources().getColor(R.color.button_green));
		
		if(mNotifications != null) {
			mNotifications.hideWifiState ();
		}
		
		if(mCallbacks != null) {
			mCallbacks.onConnectedToSession();
		}

		mUpgradePlanButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connect, 0, 0, 0);
		mUpgradePlanButton.setText(R.string.main_speedup_connection);
	}
	
	/**
	 * Groups levels into connected, connecting and everything else. While a button click is
	 * pending, the not-connected screen is not drawn, so the connecting view set in
	 * onCreateWidgets stays.
	 */
	private void updateUi(boolean keepCheck){


        Log.d("UPDATE_UI", "Status BEGIN = " + mConnectingStatus );

		Log.d("UPDATE_UI", "Error code = " + mErrorCode );
		
		if (mPrevStatus != null && mPrevStatus == mConnectingStatus) {
			return;
		}
		Log.println (Log.INFO, "Connecting status", mConnectingStatus.name() + ' ' + isServiceRunning());
		mPrevStatus = mConnectingStatus;
		if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
			Application.sendEvent(getActivity(), "Connect", "connected", "");
			setConnectedState();
			mExecNetButtonClick = false;
			
		} else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
				mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
				mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK ||
				mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
			Application.sendEvent(getActivity(), "Connect", "connecting", "");
			setConnectionState();
			mExecNetButtonClick = false;
		} else {
			Application.sendEvent(getActivity(), "Connect", "disconnected", "");
			if (!mExecNetButtonClick) {
				setNotConnectedState();
			}
		}

		if(getActivity() == null) {
			return;
		}

		// Persists whether the VPN is connected and refreshes the status notification even when no
		// redraw took place above.
		MainActivity.writeConnectionStatus(getActivity(), mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED);
		showNotConnectedNotification();


	}
	
	
	/**
	 * Before API 17 the airplane flag is in the System settings table, later in Global; a missing
	 * value counts as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {


		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt (context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			return Settings.Global.getInt (context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

	}
	
	private BroadcastReceiver mFlightModeReceiver;
	
	/**
	 * Airplane mode on cancels the status notification and stops polling; off shows the
	 * notification with its VPN button and restarts polling when a token exists.
	 */
	public void startFlightModeDetection (final Context context) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		mFlightModeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive (Context context, Intent intent) {
				mIsFlightMode = isAirplaneModeOn (context);
				if (mIsFlightMode) {
					((NotificationManager) getActivity().getSystemService (Context.NOTIFICATION_SERVICE)).cancel (2341);
					if (mQuotaTaskExecutor != null) {
						System.out.println("shutdown");
						mQuotaTaskExecutor.shutdownNow();
						mQuotaTaskExecutor = null;
					}
				} else {
					showNotConnectedNotification (true);
					if (!mToken.isEmpty() && mQuotaTaskExecutor == null) {
						mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
						System.out.println("mQuotaTaskExecutor - 4");
						mQuotaTaskExecutor.scheduleWithFixedDelay(new QuotaTask(context, mToken, mQuotaUpdatedListener), 0, 10, TimeUnit.SECONDS);
					}
				}
				updateUi(false);
			}
		};
		context.registerReceiver (mFlightModeReceiver, intentFilter);
	}
	
	public void stopFlightModeDetection (Context context) {
		if (mFlightModeReceiver != null) {
			context.unregisterReceiver (mFlightModeReceiver);
		}
	}
	
	@Override
	public void updateByteCount (long in, long out, long diffIn, long diffOut) {

	}
	
	/**
	 * May be called outside the main thread; a repeated level is ignored, and the UI work is
	 * posted to the main looper with a 200 ms delay. The new level is stored even when the
	 * activity is gone.
	 */
	@Override
	public void updateState(String state, String logMessage, int localizedResId, final VpnStatus.ConnectionStatus level) {
		Log.d("network", "State: " + state + ", status: " + level);
		Log.d("network", "LogMessage: " + logMessage + ", localizedResId: " + localizedResId);
		if (mConnectingStatus == level) {
			return;
		}
		
		mConnectingStatus = level;
		if(mContext.get() == null) {
			return;
		}
		Log.println(Log.DEBUG, "MainFragment", String.format(Locale
                .getDefault(), "Connection status: %s", this.mConnectingStatus.name()));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
					showNotConnectedNotification();
					updateUi(false);
			}
		}, 200);
		
	}
	
	/**
	 * Connected or airplane mode removes the notification; not connected shows it with a VPN
	 * button. Because && binds tighter than ||, the button-less variant needs a recorded start and
	 * either a connecting level or a bound service in the no-network, not-connected or paused
	 * level.
	 */
	private void showNotConnectedNotification () {

        if (ConnectionStatus.LEVEL_CONNECTED.equals (mConnectingStatus) ||
				mIsFlightMode) {

			((NotificationManager) getActivity().getSystemService (Context.NOTIFICATION_SERVICE)).cancel (2341);
			return;
        }

        if (this.mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED){

            if(mContext.get()==null) {
                return;
            }
            showNotConnectedNotification (true);

        } else if (this.mOpenVpnConnected && (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
												mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || mService != null
										&& (mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK
											|| mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED
                                            || mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED))) {

            if(mContext.get()==null) {
                return;
            }

            showNotConnectedNotification(false);

        }


    }
	
	/**
	 * Does nothing after onDestroy, when mNotifications is null.
	 */
	public final void showNotConnectedNotification (boolean showVPNbutton) {
		if (mNotifications == null) {
			return;
		}
		mNotifications.showConnectionState(showVPNbutton);
	}
	
	/**
	 * The first call only creates the counter at 0; each later call checks the stored count and
	 * then increments it. With counts 4, 14 and 29 the dialog appears on the 6th, 16th and 31st
	 * call.
	 */
	public boolean showRateDialogIfConditionOk() {
		boolean result = false;
		SharedPreferences preferences = getActivity().getSharedPreferences("ratedialog_pref",
				Context.MODE_PRIVATE);
		if (!preferences.contains("ratcount")) {
			preferences.edit().putInt("ratcount", 0).commit();
		} else {
			int ratCount = preferences.getInt("ratcount", 0);
			if(ratCount == 4 || ratCount == 14 || ratCount == 29) {
				new RateDialog().show(getActivity().getFragmentManager(), "RatingDialogFragment");
				result = true;
			}
			preferences.edit().putInt("ratcount", ++ratCount).commit();
		}
		
		return result;
	}
	
	@Override
	protected final int getLayoutId () {
		return R.layout.fragment_main;
	}
	
	@Override
	protected int getBackgroundId() {
		return R.color.nup_bg_window;
	}
	
	private boolean mShouldConnect = false;


	/**
	 * Created on the thread that builds the fragment, and used by mStatusChecker.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Waits until the bound service has its management interface, checking every 250 ms, then
	 * stops the VPN and unbinds. It stops rescheduling once the service is unbound.
	 */
	Runnable mStatusChecker= new Runnable(){
		@Override
		public void run() {
			Log.d("STOPING THREAD", "started");
			if (mService == null) {
				mHandler.removeCallbacksAndMessages(null);
				return;
			}
			
			if (mService.getManagement() != null) {
				mService.getManagement().stopVPN (true);
				Context context = mContext.get();
				if(context != null) {
					getActivity ().unbindService (mConnection);
				}
				mHandler.removeCallbacks(mStatusChecker);
				Log.d("STOPING THREAD", "finished");
			} else {
				mHandler.postDelayed(mStatusChecker, 250);
				Log.d("STOPING THREAD", "repeat");
			}
		}
	};

	/**
	 * True at construction, so the first onResume finds no change and setResumed returns early.
	 */
	private boolean mIsResumed = true;

	private int mCurrentRestrictType = 0;

	private int mPrePauseRestrictType = 0;

	/**
	 * On each connectivity broadcast: offline stops polling, online restarts it when a token
	 * exists and none runs; the network icon is refreshed when visible, and updateUi runs.
	 */
	public void statrtNetworkChangingDetection(Context context) {
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(!Connectivity.isConnected(context)) {
					if (mQuotaTaskExecutor != null) {
						System.out.println("shutdown");
						mQuotaTaskExecutor.shutdownNow();
						mQuotaTaskExecutor = null;
					}
				} else {
					System.out.println(String.valueOf(mQuotaTaskExecutor));
					if(!TextUtils.isEmpty(mToken) && mQuotaTaskExecutor == null) {
						mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
						System.out.println("mQuotaTaskExecutor - 2");
						mQuotaTaskExecutor.scheduleWithFixedDelay(new QuotaTask(context, mToken, mQuotaUpdatedListener), 0, 10, TimeUnit.SECONDS);
					}
				}
				if(isVisible()) {
					if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
						mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getSafeConnectionIcon()));
					} else {
						mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getUnsafeConnectionIcon()));
					}
				}
				updateUi(true);
			}};
		context.registerReceiver(mNetworkChangeReceiver, intentFilter);
	}

	public void stopNetworkChangingDetection(Context context) {
		if(mNetworkChangeReceiver != null) {
			context.unregisterReceiver(mNetworkChangeReceiver);
		}
	}

	/**
	 * The icon reflects the current network type, Wi-Fi or mobile.
	 */
	private int getUnsafeConnectionIcon() {
		if(Connectivity.isConnectedWifi (getActivity())) {
			return R.drawable.ic_action_wifi_unsafe;
		} else {
			return R.drawable.ic_action_3g_unsafe;
		}
	}

	private int getSafeConnectionIcon() {
		if(Connectivity.isConnectedWifi (getActivity())) {
			return R.drawable.ic_action_wifi_safe;
		} else {
			return R.drawable.ic_action_3g_safe;
		}
	}

	private BroadcastReceiver mNetworkChangeReceiver;

	/**
	 * Queued connection wish from exec: -1 none, 0 wants disconnected, 1 wants connected.
	 * mNeedFinish swallows the next invalidateConnection call once after a request from the
	 * browser.
	 */
	private int mNeedConnect = -1;
	private boolean mNeedFinish = false;
	private boolean mFromBrowser = false;
	/**
	 * A request not from the browser always wants a connection; a browser request uses the given
	 * type.
	 */
	public final void exec(int type, boolean notFromBrowser) {
		mFromBrowser = !notFromBrowser;
		mNeedConnect = notFromBrowser ? 1 : type;
		invalidateConnection();
	}

	/**
	 * If the wish already matches the state it is dropped; otherwise the button is clicked 1200 ms
	 * later. For example, exec(0, false) while connected disconnects, and the invalidateConnection
	 * call from the resulting not-connected state only clears mNeedFinish.
	 */
	private final void invalidateConnection() {
		if(mNeedFinish) {
			mNeedFinish = false;
			return;
		}
		if(mNeedConnect == -1 || mNetButtonBackground == null) {
			return;
		}
		if((mNeedConnect == 0 && !mIsConnected) ||
				(mNeedConnect == 1 && mIsConnected)) {
			mNeedConnect = -1;
			return;
		}
		mNetButtonBackground.postDelayed(new Runnable() {
			@Override
			public void run() {
				mNeedConnect = -1;
				mNeedFinish = mFromBrowser;
				mFromBrowser = false;
				mNetButtClickListener.onClick(mNetButton);
			}
		}, 1200L);
	}

	/**
	 * The checker is stopped on either result. When the network comes back after an earlier
	 * unavailable report, the activity is recreated instead of connecting; a pending connect goes
	 * to the host when a restriction is active, otherwise to connectVPN.
	 */
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case ON_CONNECTION_AVAILABLE: {
				stopDetectConnection();
				if(isConnectionUnavailable) {
					isConnectionUnavailable = false;
					getActivity().recreate();
					return true;
				}
				if(!mShouldConnect) {
					return true;
				}
				mShouldConnect = false;
				if(mCurrentRestrictType > 0) {
					mCallbacks.onClickedWhithRestrictions(mCurrentRestrictType);
				} else {
					connectVPN();
				}
				return true;
			}

			case ON_CONNECTION_UNAVAILABLE: {
				isConnectionUnavailable = true;
				stopDetectConnection();
				mCallbacks.onOffline();
				return true;
			}

		}
		return false;
	}
	
	private boolean isConnectionUnavailable = false;

	/**
	 * Drops a pending connect when the no-internet alert is cancelled and reports whether one was
	 * pending.
	 */
	public final boolean onNoInternetAlertCancel() {
		if (!mShouldConnect) {
			return false;
		}
		mShouldConnect = false;
		return true;
	}

	boolean verifyDeveloperPayload(Purchase purchase) {
		return true;
	}

	/**
	 * Used while detached so callback calls need no null checks.
	 */
	private static final class DummyCallbacks implements Callbacks {

		@Override
		public final void onConnectedToSession() {

		}

		@Override
		public final void onDisconnectFromSession() {

		}

		@Override
		public final void onClickedWhithRestrictions(int type) {

		}

		@Override
		public final void onOffline() {

		}
	}
	DateFormat mTimerDateFormatWithColon = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
	DateFormat mTimerDateFormat = new SimpleDateFormat("mm ss", Locale.ENGLISH);
	{ // the time left is a duration, not a time of day in the device's zone
		mTimerDateFormatWithColon.setTimeZone(TimeZone.getTimeZone("UTC"));
		mTimerDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	Date mTimerDate = new Date();
	/**
	 * Only the "Free" plan uses the timer. The millisecond count is formatted as minutes and
	 * seconds of a duration; for example 83450 gives tenths 4 and "01:23", or "01 23" on newer
	 * APIs. It returns false when it set the text and true otherwise.
	 */
	public boolean updateTimer(int timeLeft, boolean apiLessThanM) {
		if("Free".equals(mVpnPlan)) {
			int tenths = timeLeft % 1000 / 100;
			mTimerDate.setTime(timeLeft);
			mVpnAccess = getString(R.string.preffix_left, (apiLessThanM ? mTimerDateFormatWithColon : mTimerDateFormat).format(mTimerDate), tenths);
			return false;
		}
		return true;
	}
}
