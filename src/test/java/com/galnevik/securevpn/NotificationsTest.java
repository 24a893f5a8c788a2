/*
 * Robolectric tests for the app's notifications and for saving preferences, run against this
 * package's Application, the test Host and BackendServer. One test connects and disconnects
 * through MainActivity's click area, then checks the status notification and that its connect
 * action reconnects. The others call NotificationsManager directly, fake Wi-Fi networks through
 * the connectivity and Wi-Fi shadows, and check that hiding the UI writes the preferences to disk.
 * tearDown closes any activity that was built and stops Host after every test.
 */
package com.galnevik.securevpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Application here is the class in this package, not android.app.Application; it provides
	 * getNotifications, getPreferences and getTracker.
	 */
	private final Application app = (Application) RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		// main stays null in tests that never build the activity.
		if (main != null) main.close();
		Host.stop();
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the text of the notification with this id, or null when none is posted.
	 */
	private String text(int id) {
		Notification n = notes().getNotification(id);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void disconnectPostsStatusNotificationWhoseConnectActionConnects() {
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The click waits until ta.key has been written to the files directory.
		Host.idleUntil(() -> new File(app.getFilesDir(), "ta.key").exists());
		// A null prepare result means no VPN consent screen is needed before connecting.
		ShadowVpnService.setPrepareResult(null);
		main.get().findViewById(R.id.click_acceptor).performClick();
		// The first click connects; while connected there is exactly one VPN connection and no
		// status notification.
		Host.idleUntil(() -> BackendServer.vpnConnections() == 1 && notes().getNotification(2341) == null);
		// The second click disconnects, which posts the "not protected" status notification.
		main.get().findViewById(R.id.click_acceptor).performClick();
		Host.idleUntil(() -> notes().getNotification(2341) != null);
		assertEquals(app.getString(R.string.state_text_not_protected), text(2341));
		Notification.Action connect = notes().getNotification(2341).actions[0];
		assertEquals(app.getString(R.string.netBtn_connect_text), connect.title.toString());
		// The action's PendingIntent targets MainActivity; passing it in as a new intent connects
		// again, one connection and no notification.
		Intent tap = shadowOf(connect.actionIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		main.newIntent(tap);
		Host.idleUntil(() -> BackendServer.vpnConnections() == 1 && notes().getNotification(2341) == null);
		List<String> hits = new ArrayList<>();
		// The tracker must have recorded both a "disconnected" and a "connected" hit.
		app.getTracker(Application.TrackerName.APP_TRACKER).getSentHits().forEach(h -> hits.add(h.get("action")));
		assertTrue(hits.toString(), hits.containsAll(List.of("disconnected", "connected")));
	}

	@Test
	public void statusNotificationHiddenWhileConnectingAndSuppressedShowsNothing() {
		NotificationsManager m = app.getNotifications();
		// With notifications allowed, neither argument posts anything here.
		m.showConnectionState(true);
		m.showConnectionState(false);
		assertEquals(0, notes().size());
		// Once suppressed, neither the connection state nor the Wi-Fi state posts a notification.
		app.getPreferences().setSupressNotifications(true);
		m.showConnectionState(true);
		m.showWifiState();
		assertEquals(0, notes().size());
	}

	@Test
	public void openWifiNotifiesUnlessVpnIsOnAndWpaOrLossHidesIt() {
		String warn = app.getString(R.string.unencrypted_notif_text);
		wifi(null, null);
		// With no capabilities, no saved network is added, so there is nothing to judge and no
		// warning.
		wifi("cafe", null); // not a saved network: nothing to check
		assertNull(text(1));
		// "[ESS]" with no WPA entry is an open network, so warning 1 is posted.
		wifi("cafe", "[ESS]");
		assertEquals(warn, text(1));
		// A WPA2 network removes the warning.
		wifi("home", "[WPA2-PSK-CCMP][ESS]");
		assertNull(text(1));
		// Wi-Fi is dropped before a new network so each case starts from no network.
		wifi(null, null);
		// While the VPN is recorded as connected, an open network gives no warning; after it is
		// recorded as off, the same kind of network warns again.
		MainActivity.writeConnectionStatus(app, true);
		wifi("airport", "[ESS]");
		assertNull(text(1));
		MainActivity.writeConnectionStatus(app, false);
		wifi(null, null);
		wifi("cafe", "[ESS]");
		assertEquals(warn, text(1));
		wifi(null, null);
		// Losing the network removes the warning.
		assertNull(text(1));
	}

	/**
	 * A null ssid means no active network. Otherwise an active Wi-Fi connection is faked and saved
	 * networks are cleared. When capabilities are given, a current saved network and a scan result
	 * with those capabilities are added. The connectivity broadcast is then delivered by idling
	 * the main looper.
	 */
	private void wifi(String ssid, String capabilities) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		if (ssid != null) for (WifiConfiguration c : wm.getConfiguredNetworks()) wm.removeNetwork(c.networkId);
		if (capabilities != null) {
			WifiConfiguration c = new WifiConfiguration();
			// WifiConfiguration keeps a plain SSID inside double quotes.
			c.SSID = '"' + ssid + '"';
			c.status = WifiConfiguration.Status.CURRENT;
			wm.addNetwork(c);
			shadowOf(wm).setScanResults(List.of(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -50, 2412)));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hiddenUiSavesPreferences() {
		app.getPreferences().setSupressNotifications(true);
		app.getPreferences().setFirstStart(false);
		// Hiding the UI triggers the save; the test waits until the "preferences" file shows the
		// flag, then a fresh PreferencesManager reads first-start as false.
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		SharedPreferences saved = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		Host.idleUntil(() -> saved.getBoolean("supress_notifications", false));
		assertFalse(new PreferencesManager(app).getFirstStart());
	}
}
