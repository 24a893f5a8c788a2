/*
 * Robolectric tests that drive push messages, notification taps, a purchase and an install
 * referrer through the real app, against the local host and backend that Host starts in setUp.
 * launch builds MainActivity and waits until sign-in has written the key file and stored a token.
 * Later steps then look up the backend Account for that token or count its requests. Notification
 * contents are read from the Robolectric shadow of NotificationManager. tearDown clears the static
 * purchase hook, closes every controller that launch opened, and only then stops Host.
 */
package com.galnevik.securevpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnevik.securevpn.gui.MainActivity;
import com.galnevik.securevpn.util.IabHelper;
import com.galnevik.securevpn.util.Purchase;
import com.google.firebase.messaging.RemoteMessage;
import com.selvitro.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Account;
import backend.BackendServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Base of the image URLs in the promo payload; the icon and the promo picture are fetched from
	 * the local host.
	 */
	private static final String IMG = "https://localhost/app/images/";
	private final Application app = (Application) RuntimeEnvironment.getApplication();
	/**
	 * Filled in launch order, so open.get(0) is always the first activity a test launched.
	 */
	private final List<ActivityController<MainActivity>> open = new ArrayList<>();

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		// The purchase hook is static and would otherwise reach the next test's billing flow.
		IabHelper.testPurchase = null;
		for (ActivityController<MainActivity> c : open) c.close();
		Host.stop();
	}

	private MainActivity launch(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		open.add(c);
		MainActivity a = c.get();
		// Both conditions are needed: the key file shows that the download finished, and a missing
		// or empty token counts as not yet signed in.
		Host.idleUntil(() -> new File(a.getFilesDir(), "ta.key").exists() && !store().getString("token", "").isEmpty());
		return a;
	}

	private void connect(MainActivity a) {
		// A null prepare result makes VpnService.prepare report that permission is already
		// granted, so the click connects without a consent activity.
		ShadowVpnService.setPrepareResult(null);
		a.findViewById(R.id.click_acceptor).performClick();
		// The backend counts live tunnels, so 1 means this click really opened one.
		Host.idleUntil(() -> BackendServer.vpnConnections() == 1);
	}

	private SharedPreferences store() {
		return app.getSharedPreferences("store", Context.MODE_PRIVATE);
	}

	private Account account() {
		return BackendServer.account(store().getString("token", ""));
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String text(int id) {
		Notification n = notes().getNotification(id);
		// Null when no notification with that id was posted, so callers can wait on it.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/**
	 * Builds a promo payload. "pic" becomes the notification's large icon, "promo" is the picture
	 * the notify dialog shows, and "product" is the notification text. With disconnect "1" the
	 * push also stops the VPN.
	 */
	private static Map<String, String> promo(String disconnect) {
		Map<String, String> m = new HashMap<>();
		m.put("disconnect", disconnect);
		m.put("pic", IMG + "logo.png");
		m.put("promo", IMG + "sale.jpg");
		m.put("product", "Half price");
		m.put("okbtn", "1");
		return m;
	}

	private static long requests(String prefix) {
		// Holds the list's monitor while streaming over it, so the stream never runs alongside
		// another holder of the same lock.
		synchronized (BackendServer.REQUESTS) {
			// Counts by prefix, so a prefix that includes the token and info parameters counts
			// every resend of that one request.
			return BackendServer.REQUESTS.stream().filter(r -> r.startsWith(prefix)).count();
		}
	}

	@Test
	public void firebasePushStopsVpnAndItsPromoOpensNotifyDialog() {
		// This first push arrives before any activity or tunnel exists, and no notification
		// results.
		FCMMMessageReceiver fcm = Robolectric.setupService(FCMMMessageReceiver.class);
		fcm.onMessageReceived(new RemoteMessage(promo("0")));
		assertEquals(0, notes().size());
		connect(launch(null));
		Map<String, String> noIcon = promo("0"); // with no icon to fetch, nothing shows
		noIcon.remove("pic");
		fcm.onMessageReceived(new RemoteMessage(noIcon));
		assertNull(notes().getNotification(0));
		// With disconnect "1" and an icon, the tunnel drops to zero connections and notification 0
		// shows the product text with the fetched large icon.
		fcm.onMessageReceived(new RemoteMessage(promo("1")));
		Host.idleUntil(() -> BackendServer.vpnConnections() == 0);
		Notification n = notes().getNotification(0);
		assertEquals("Half price", text(0));
		assertNotNull(n.extras.get(Notification.EXTRA_LARGE_ICON));
		// Launches the intent saved in the notification's tap, as the platform would; the new
		// activity then shows the dialog tagged "notify".
		MainActivity b = launch(shadowOf(n.contentIntent).getSavedIntent());
		Host.idleUntil(() -> b.getFragmentManager().findFragmentByTag("notify") != null);
		NotifyDialog d = (NotifyDialog) b.getFragmentManager().findFragmentByTag("notify");
		ImageView img = d.getDialog().findViewById(R.id.notify_dlg_promo);
		// 256 is the width the loaded promo picture must have in the dialog's image view.
		assertEquals(256, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void runningAppActsOnPromoAndWifiNotificationTaps() {
		MainActivity a = launch(null);
		app.getNotifications().showWifiState(); // a push that follows keeps its own tap
		Robolectric.setupService(FCMMMessageReceiver.class).onMessageReceived(new RemoteMessage(promo("0")));
		ShadowVpnService.setPrepareResult(null);
		// Notification 1 is the Wi-Fi one. Tapping it with permission granted connects, and it
		// opens no notify dialog.
		open.get(0).newIntent(shadowOf(notes().getNotification(1).contentIntent).getSavedIntent());
		Host.idleUntil(() -> BackendServer.vpnConnections() == 1);
		assertNull(a.getFragmentManager().findFragmentByTag("notify"));
		// Tapping promo notification 0 in the running app goes through newIntent and does open the
		// dialog.
		open.get(0).newIntent(shadowOf(notes().getNotification(0).contentIntent).getSavedIntent());
		Host.idleUntil(() -> a.getFragmentManager().findFragmentByTag("notify") != null);
	}

	@Test
	public void gcmPushStopsVpnNotifiesAndReportsErrors() {
		connect(launch(null));
		// A null type sends a plain data message, the same payload that Firebase delivers.
		gcm(promo("1"), null);
		Host.idleUntil(() -> BackendServer.vpnConnections() == 0 && notes().getNotification(0) != null);
		assertEquals("Half price", text(0));
		Map<String, String> second = promo("0");
		second.put("product", "Last day");
		gcm(second, null); // billing set-up was released after the first: handled once it is set up again
		Host.idleUntil(() -> "Last day".equals(text(0)));
		// A "send_error" message type posts notification 2, whose text starts with "Send error: ".
		gcm(Map.of("error", "x"), "send_error");
		Host.idleUntil(() -> notes().getNotification(2) != null);
		assertTrue(text(2).startsWith("Send error: "));
		assertNotNull(notes().getNotification(2).getSmallIcon()); // the platform refuses one without
		// Cleared first, so the wait below passes only once the deleted-messages notification
		// replaces it.
		app.getNotifications().hideGCM();
		gcm(Map.of("total_deleted", "3"), "deleted_messages");
		Host.idleUntil(() -> notes().getNotification(2) != null);
		assertTrue(text(2).startsWith("Deleted messages on server: "));
	}

	private void gcm(Map<String, String> data, String type) {
		// Builds the broadcast the GCM client receives; each payload entry becomes a string extra.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		data.forEach(i::putExtra);
		if (type != null) i.putExtra("message_type", type);
		new GcmBroadcastReceiver().onReceive(app, i);
		// Runs the services the receiver started, so the message is handled before the caller
		// starts waiting.
		Host.runStartedServices();
	}

	@Test
	public void pushTokenIsRegisteredAfterSignInAndKeptWithAppVersion() throws Exception {
		SharedPreferences n = app.getSharedPreferences("n", Context.MODE_PRIVATE);
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// Seeds a stale registration id saved under the previous version code, which must make the
		// app register again.
		n.edit().putString(FCMHelper.PROPERTY_REG_ID, "old").putInt("appVersion", version - 1).commit();
		launch(null);
		// Passes only when the backend holds a push token and the stored id is no longer the stale
		// one.
		Host.idleUntil(() -> account().pushToken != null && !"old".equals(n.getString(FCMHelper.PROPERTY_REG_ID, "")));
		assertEquals(account().pushToken, n.getString(FCMHelper.PROPERTY_REG_ID, ""));
		assertEquals(version, n.getInt("appVersion", 0));
	}

	@Test
	public void purchaseIsReportedAndSentAgainWhileRefused() {
		// The billing helper returns this monthly subscription purchase, with store token
		// "store-token", instead of asking the store.
		IabHelper.testPurchase = new Purchase(app.getString(R.string.monthly_subs), "store-token", "order-1");
		MainActivity a = launch(null);
		a.findViewById(R.id.upgrade_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// wait for the plan screen's store prices from the billing service
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !((TextView) a.findViewById(R.id.buy_monthly_subs)).getText().toString().contains("$"); )
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(app).clearStartedServices();
		a.findViewById(R.id.buy_monthly_subs).performClick();
		// The exact request the app sends for this purchase, built from the signed-in token and
		// the purchase's store token.
		String sent = "/app/subscribe?token=" + store().getString("token", "") + "&info=store-token";
		// Six identical sends show the app keeps resending while the backend refuses. Meanwhile
		// the purchase token stays stored under "pchid" and the upgrade buttons stay visible.
		Host.idleUntil(() -> requests(sent) == 6);
		assertEquals("store-token", store().getString("pchid", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_btns_lo).getVisibility());
		launch(null);
		// A fresh launch sends the stored purchase again, so the count goes past six.
		Host.idleUntil(() -> requests(sent) > 6);
	}

	@Test
	public void installReferrerIsSentWithNextSignIn() {
		// The referrer broadcast is stored first; the launch after it passes the stored value to
		// the backend at sign-in.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=partner42&utm_medium=cpc"));
		Host.idleUntil(() -> MainActivity.readReferrer(app).equals("utm_source=partner42&utm_medium=cpc"));
		launch(null);
		assertEquals("utm_source=partner42&utm_medium=cpc", account().referrer);
	}
}
