/*
 * Tests the screens reached from the main screen against the local backend: profile, support
 * request, free traffic, contact invites, new device code, the security screens and the
 * no-internet alert. launch starts Host, optionally seeds a token, and keeps the activity
 * controller in the static ctl. It returns once the main fragment holds free-traffic options. top
 * finds the screen in main_container across the support and framework fragment managers. Most
 * helpers pump with a condition that is already true, so clicks and presses have taken effect
 * before the next assertion. Every test ends with close, which destroys the activity and stops
 * Host.
 */
package com.galnevik.securevpn.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnevik.securevpn.ServDataExchanger.FreeTraffOptions;
import com.galnevik.securevpn.gui.secwarn.BlockedSites;
import com.galnevik.securevpn.gui.secwarn.UnsafeApps;
import com.galnevik.securevpn.gui.secwarn.UnsafeWifi;
import com.selvitro.vpn.R;
import com.selvitro.vpn.gui.ContactListFragment;
import com.selvitro.vpn.gui.DialogFragment;
import com.selvitro.vpn.gui.FreeDataFragment;
import com.selvitro.vpn.gui.NewDeviceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Account;
import backend.BackendServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Static so that close and the no-internet test can reach the activity through ctl.get() after
	 * it has been recreated.
	 */
	static ActivityController<MainActivity> ctl;

	/** Launches the app (with the token of a pre-made account, if any) and waits for sign-in and quota. */
	static MainActivity launch(String token) {
		Host.start();
		// Written before the activity is built, so sign-in uses the pre-made account.
		if (token != null) RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE)
				.edit().putString("token", token).commit();
		MainActivity a = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
		Host.idleUntil(() -> main(a).mFreeTraffOpt != null);
		return a;
	}

	static MainFragment main(MainActivity a) {
		return (MainFragment) a.getFragmentManager().findFragmentByTag("main");
	}

	static Account account(MainActivity a) {
		// The backend account behind the token the main fragment holds.
		return BackendServer.account(main(a).mToken);
	}

	static boolean asked(String request) {
		synchronized (BackendServer.REQUESTS) {
			return BackendServer.REQUESTS.stream().anyMatch(r -> r.startsWith(request));
		}
	}

	/** The screen on top of main_container (the support fragment when it is of that type, else the framework one). */
	static <T> T top(MainActivity a, Class<T> type) {
		// Pumps first so pending fragment transactions have landed.
		Host.idleUntil(() -> true);
		Object f = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
		// Uses the support fragment when it matches the type, else the framework one. type.cast
		// throws ClassCastException if that one doesn't match, and returns null if there is none.
		return type.cast(type.isInstance(f) ? f : a.getFragmentManager().findFragmentById(R.id.main_container));
	}

	static View v(Object f, int id) {
		// Only framework and support fragments work; anything else throws ClassCastException.
		return (f instanceof android.app.Fragment ? ((android.app.Fragment) f).getView()
				: ((android.support.v4.app.Fragment) f).getView()).findViewById(id);
	}

	static String text(Object f, int id) {
		return ((TextView) v(f, id)).getText().toString();
	}

	static void click(View view) {
		// performClick returns true only when a click listener handled the click.
		assertTrue(view.performClick());
		Host.idleUntil(() -> true);
	}

	/** The latest framework alert once it shows (progress dialogs aside). */
	static AlertDialog alert() {
		Host.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The alert must be showing and must not be a progress dialog.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void press(android.app.Dialog d, int button) {
		// Handles both framework and support AlertDialogs.
		assertTrue((d instanceof AlertDialog ? ((AlertDialog) d).getButton(button)
				: ((android.support.v7.app.AlertDialog) d).getButton(button)).performClick());
		Host.idleUntil(() -> true);
	}

	/** Closes the app (its quota polling stops) and the host. */
	static void close() {
		// Safe to call twice: ctl is cleared, so a second call only stops Host.
		if (ctl != null) ctl.pause().stop().destroy();
		ctl = null;
		Host.stop();
	}

	@After
	public void tearDown() {
		close();
	}

	@Test
	public void profileShowsPlanAndOpensItsScreens() {
		MainActivity a = launch(null);
		click(v(main(a), R.id.vpn_plan_lbls_container));
		ProfileFragment p = top(a, ProfileFragment.class);
		// A new account is on the free plan, with 500 MB of data.
		assertEquals("Free", text(p, R.id.profile_vpn_plan_val));
		assertEquals(a.getString(R.string.preffix_20_left), text(p, R.id.profile_vpn_access_val));
		assertEquals("500 MB", text(p, R.id.profile_vpn_data_val));
		click(v(p, R.id.upgrade_btn));
		top(a, UpgradeVPNPlanFragment.class);
		click(v(p, R.id.support_req_btn));
		top(a, SupportRequestFragment.class);
		// Called directly; the upgrade options screen receives the main fragment's token under
		// TOKEN_KEY.
		p.onClickWidget(R.id.upgrade_options_btn);
		assertEquals(main(a).mToken, top(a, UpgradeOptionsFragment.class).getArguments().getString(UpgradeOptionsFragment.TOKEN_KEY));
		p.onClickWidget(R.id.free_mb_btn);
		top(a, FreeDataFragment.class);
		a.onConnectMoreDevicesButtonClicked();
		assertEquals(main(a).mToken, top(a, NewDeviceFragment.class).getArguments().getString(NewDeviceFragment.TOKEN_KEY));
	}

	@Test
	public void supportRequestIsValidatedThenReachesBackend() {
		MainActivity a = launch(null);
		click(v(main(a), R.id.vpn_plan_lbls_container));
		click(v(top(a, ProfileFragment.class), R.id.support_req_btn));
		SupportRequestFragment s = top(a, SupportRequestFragment.class);
		String longText = "The VPN disconnects every few minutes on my phone, please help.";
		// Each pair is an email and a message: empty email, email without "@", empty message, and
		// a short message. All four must be refused with the same alert.
		String[][] refused = {{"", longText}, {"user.example.com", longText}, {"user@example.com", ""}, {"user@example.com", "Too short"}};
		for (String[] r : refused) {
			((TextView) v(s, R.id.sup_req_email)).setText(r[0]);
			((TextView) v(s, R.id.sup_req_msg)).setText(r[1]);
			click(v(s, R.id.sup_req_send_btn));
			AlertDialog d = alert();
			assertTrue(message(d).startsWith("Please enter valid email"));
			press(d, DialogInterface.BUTTON_POSITIVE);
		}
		((TextView) v(s, R.id.sup_req_msg)).setText(longText);
		click(v(s, R.id.sup_req_send_btn));
		Host.idleUntil(() -> account(a).supportRequests.size() > 0);
		assertArrayEquals(new String[]{"user@example.com", longText}, account(a).supportRequests.get(0));
		// Exactly one request reached the backend for the accepted send.
		assertEquals(1, account(a).supportRequests.size());
		Host.idleUntil(() -> "Your message has been sent".equals(ShadowToast.getTextOfLatestToast()));
		BackendServer.stop(); // the network is down: the user is told the message didn't go
		click(v(s, R.id.sup_req_send_btn));
		Host.idleUntil(() -> a.getString(R.string.error_dlg_msg).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void freeTrafficClaimsOpenStoreAndShares() {
		// The pre-made account has tw set, so the tw option is disabled: its click isn't handled
		// and its value is empty.
		BackendServer.createAccount("shared-on-twitter").tw = true;
		MainActivity a = launch("shared-on-twitter");
		click(v(main(a), R.id.free_mb_btn));
		FreeDataFragment f = top(a, FreeDataFragment.class);
		assertEquals(View.GONE, v(f, R.id.free_traf_contacts_container).getVisibility());
		assertFalse(v(f, R.id.free_traf_twitter_container).performClick());
		assertEquals("", text(f, R.id.free_traf_twitter_val));
		for (int id : new int[]{R.id.free_traf_rate_container, R.id.free_traf_fb_container}) {
			click(v(f, id));
			// Each option first asks for confirmation, then shows the traf_add_notif alert, and
			// only then starts an activity.
			press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
			AlertDialog d = alert();
			assertEquals(a.getString(R.string.traf_add_notif), message(d));
			press(d, DialogInterface.BUTTON_POSITIVE);
			Intent i = shadowOf(a).getNextStartedActivity();
			if (id == R.id.free_traf_rate_container) {
				// Rating opens the store details page, while the other option starts a chooser
				// around an ACTION_SEND text ending with the same details path.
				assertEquals(Uri.parse("market://details?id=com.selvitro.vpn"), i.getData());
			} else {
				Intent share = i.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, share.getAction());
				assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.selvitro.vpn"));
			}
		}
	}

	/** Plays the device's contacts: one contact with an e-mail. */
	public static class Contacts extends ContentProvider {
		/**
		 * Any query returns the single contact. The row has two values, so the requested columns
		 * must number exactly two, or MatrixCursor.addRow throws IllegalArgumentException.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[]{"Ann", "ann@example.com"});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactsInviteReachesBackendOnce() {
		// Registered under the contacts authority, with read permission granted, so the contact
		// list loads from this provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity a = launch(null);
		FreeTraffOptions options = new FreeTraffOptions();
		options.showContacts = true;
		// Options with showContacts on are passed straight in, so the contacts entry is visible.
		a.onGetFreeTrafficClicked(options);
		click(v(top(a, FreeDataFragment.class), R.id.free_traf_contacts_container));
		ContactListFragment c = top(a, ContactListFragment.class);
		ListView list = (ListView) v(c, R.id.contacts_list);
		assertEquals("Ann\nann@example.com", list.getAdapter().getItem(0));
		click(v(c, R.id.contacts_invite_btn));
		// Inviting with nothing checked only shows a toast.
		assertEquals(a.getString(R.string.contacts_none_chosen), ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		click(v(c, R.id.contacts_invite_btn));
		Host.idleUntil(() -> a.isInviteSent());
		// The backend got exactly the one checked address, and the contacts entry then hides.
		assertEquals(java.util.List.of("ann@example.com"), account(a).invites);
		assertEquals(View.GONE, v(top(a, FreeDataFragment.class), R.id.free_traf_contacts_container).getVisibility());
	}

	@Test
	public void newDeviceCodeShownOrBackendErrorAlerted() {
		MainActivity a = launch(null);
		a.onConnectMoreDevicesButtonClicked();
		NewDeviceFragment n = top(a, NewDeviceFragment.class);
		click(v(n, R.id.new_dev_get_code_btn));
		Host.idleUntil(() -> v(n, R.id.code_response).getVisibility() == View.VISIBLE);
		// The code on screen is the backend's first union code for this account.
		assertEquals(String.valueOf(account(a).unionCodes.get(0)), text(n, R.id.new_dev_code_val));
		assertEquals(View.GONE, v(n, R.id.new_dev_get_code_btn).getVisibility());
		BackendServer.reset();
		a.onConnectMoreDevicesButtonClicked();
		click(v(top(a, NewDeviceFragment.class), R.id.new_dev_get_code_btn));
		// After BackendServer.reset the same token is rejected, and the backend's error text
		// becomes the alert message.
		assertEquals("unknown token", message(alert()));
	}

	@Test
	public void securityScreensConnectFromTheirButton() {
		MainActivity a = launch(null);
		// Waits for the config file the connect flow needs.
		Host.idleUntil(() -> new File(a.getFilesDir(), "config-tls.ovpn").exists());
		MainFragment m = main(a);
		// Each row pairs a screen's icon with its apply button, in the same order as screens.
		int[][] ids = {{R.id.unsafe_apps_ico, R.id.fragment_unsafeapps_apply_btn},
				{R.id.unsafe_wifi_ico, R.id.fragment_unsafewifi_apply_btn}, {R.id.bloced_sites_ico, R.id.fragment_blockedsites_apply_btn}};
		Class<?>[] screens = {UnsafeApps.class, UnsafeWifi.class, BlockedSites.class};
		for (int i = 0; i < 3; i++) {
			click(v(m, ids[i][0]));
			Object s = top(a, screens[i]);
			if (i == 0) assertEquals(String.valueOf(MainActivity.getApplicationCount(a)), text(s, R.id.fragment_unsafeapps_title));
			if (i == 1) assertTrue(text(s, R.id.fragment_unsafeapps_title_text).endsWith(" is not secure"));
			click(v(s, ids[i][1]));
			// Apply returns to the same main fragment instance and asks for VPN permission.
			// Granting it connects, and the main button disconnects before the next screen is
			// tried.
			assertSame(m, top(a, MainFragment.class));
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			Host.idleUntil(() -> BackendServer.vpnConnections() == 1 && MainActivity.readConnectionStatus(a));
			click(v(m, R.id.click_acceptor));
			Host.idleUntil(() -> BackendServer.vpnConnections() == 0 && !MainActivity.readConnectionStatus(a));
		}
	}

	@Test
	public void noInternetAlertRetriesAndCancels() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the app shows the no-internet alert at launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = launch(null);
		AlertDialog first = noInternetAlert(a);
		assertEquals(a.getString(R.string.nia_title), shadowOf(first).getTitle().toString());
		// Retry while still offline shows a new alert instance.
		press(first, DialogInterface.BUTTON_POSITIVE);
		AlertDialog second = noInternetAlert(a);
		assertNotSame(first, second);
		second.cancel();
		Host.idleUntil(() -> true);
		// Cancelling removes the alert's fragment.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("No Internet Alert"));
		click(v(main(a), R.id.click_acceptor));
		AlertDialog third = noInternetAlert(a);
		// With no network, the connect click shows the alert again and asks for no VPN permission.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		press(third, DialogInterface.BUTTON_POSITIVE);
		// Once the network is back, retry recreates the activity: ctl now holds a different one,
		// and it signs in without the alert.
		Host.idleUntil(() -> ctl.get() != a && main(ctl.get()).mFreeTraffOpt != null);
		assertNull(ctl.get().getSupportFragmentManager().findFragmentByTag("No Internet Alert"));
	}

	static AlertDialog noInternetAlert(MainActivity a) {
		// Waits for the alert fragment, then returns its dialog as a framework AlertDialog.
		Host.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("No Internet Alert") != null);
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("No Internet Alert")).getDialog();
	}
}
