/*
 * Robolectric tests of MainActivity's first start against the local backend replacement: sign-in
 * with a new or a stored token, key and config download, the quota-driven plan label, the
 * unsafe-app count, switching servers, and the error dialog when the backend never answers. Each
 * activity is opened through open(), which records its controller in OPEN so that tearDown can
 * close them all and then stop Host. Host.start must run before an activity opens, since it starts
 * the backend and registers the services the app binds; launch does both in that order.
 */
package com.galnevik.securevpn.gui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitro.vpn.R;
import com.selvitro.vpn.ServAnswer.ServerDescription;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Controllers of the activities opened by open(); end() clears it so a test never closes
	 * another test's activities.
	 */
	static final List<ActivityController<MainActivity>> OPEN = new ArrayList<>();

	@After
	public void tearDown() {
		end();
	}

	/**
	 * Closes the activities first, then Host.stop stops the VPN and the backend and resets the
	 * backend's state for the next test.
	 */
	static void end() {
		for (ActivityController<MainActivity> c : OPEN) c.close();
		OPEN.clear();
		Host.stop();
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static MainActivity open(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		OPEN.add(c);
		return c.get();
	}

	/** Backend up, MainActivity launched, signed in, keys unpacked and quota shown. */
	static MainActivity launch() {
		Host.start();
		MainActivity a = open(null);
		// idleUntil runs the main looper in 100 ms steps, plus the started services, and fails
		// after ten seconds; the ta.key file and the plan label leaving its loading text mark the
		// end of key download and quota poll.
		Host.idleUntil(() -> new File(a.getFilesDir(), "ta.key").exists()
				&& !text(a, R.id.vpn_plan_val).equals(a.getString(R.string.loading_txt)));
		return a;
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(MainActivity a, int id) {
		// performClick returns true only when a click listener ran, so this also checks the view
		// is wired; idling then runs the work the listener posted.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String token() {
		return app().getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", "");
	}

	static AlertDialog errorDialog(MainActivity a) {
		// Matches on the title because the latest dialog need not be the error dialog.
		Host.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && a.getString(R.string.error_dlg_title).equals(shadowOf(d).getTitle().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startSignsInShowsServerDownloadsKeysAndPollsQuota() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app().getPackageManager()).installPackage(other);
		MainActivity a = launch();
		String token = token();
		assertFalse(token.isEmpty());
		assertNotNull(BackendServer.account(token));
		assertEquals("United States", text(a, R.id.current_server_lbl));
		// The first keys request is for the us server, matching the United States label above.
		assertTrue(BackendServer.REQUESTS.contains("/app/keys?server=us&token=" + token + "&brand=1"));
		for (String f : new String[]{"ca-cert.pem", "client_1.cert", "client_1.key", "ta.key"})
			assertTrue(f, new File(a.getFilesDir(), f).length() > 0);
		assertTrue(MainActivity.getFileContent(new File(a.getFilesDir(), "config-tls.ovpn"))
				.contains("remote localhost " + BackendServer.vpnPort()));
		assertTrue(BackendServer.REQUESTS.stream().anyMatch(r -> r.startsWith("/app/quota?token=" + token)));
		assertEquals("Free", text(a, R.id.vpn_plan_val));
		assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_btns_lo).getVisibility());
		assertEquals("3", text(a, R.id.unsafe_apps_ico)); // this app, Play services, the other
	}

	@Test
	public void keptTokenSignsInToSameAccountAndPremiumHidesUpgradeButtons() {
		// The account exists and its token is stored before launch; commit() writes synchronously,
		// and a single account afterwards shows that none was created.
		BackendServer.createAccount("kept-token").premium = true;
		app().getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("token", "kept-token").commit();
		MainActivity a = launch();
		assertEquals("kept-token", token());
		assertEquals(1, BackendServer.ACCOUNTS.size());
		assertEquals("Premium", text(a, R.id.vpn_plan_val));
		assertEquals(View.GONE, a.findViewById(R.id.upgrade_btns_lo).getVisibility());
	}

	/** A backend that takes connections and never answers. */
	private static ServerSocket silentBackend() throws IOException {
		BackendServer.stop();
		return new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void unreachableBackendShowsErrorDialogWithRetryAndExit() throws IOException {
		Host.start();
		MainActivity a;
		AlertDialog d;
		// Closing the silent socket once the dialog shows frees the port before the backend is
		// started again below.
		try (ServerSocket silent = silentBackend()) {
			a = open(null);
			d = errorDialog(a);
		}
		assertEquals("", token());
		BackendServer.start();
		// The positive button retries; with the backend running again, the retry signs in and
		// shows the Free plan.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> text(a, R.id.vpn_plan_val).equals("Free"));
		assertNotNull(BackendServer.account(token()));
		assertEquals("United States", text(a, R.id.current_server_lbl));
		try (ServerSocket silent = silentBackend()) {
			MainActivity b = open(null);
			errorDialog(b).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(b.isFinishing());
		}
	}

	@Test
	public void serverListPicksFreeServerAndAsksPremiumUpgrade() {
		MainActivity a = launch();
		String token = token();
		// Netherlands is a free server: picking it loads its icon and its keys, and the choice is
		// saved.
		pick(a, "Netherlands");
		Host.idleUntil(() -> BackendServer.REQUESTS.stream().anyMatch(r -> r.startsWith("/app/images/icon_nl_")));
		Host.idleUntil(() -> BackendServer.REQUESTS.contains("/app/keys?server=nl&token=" + token + "&brand=1"));
		assertEquals("Netherlands", text(a, R.id.current_server_lbl));
		assertEquals("Netherlands", MainActivity.readSelectedServer(a));
		// Germany needs premium, so picking it only prompts for an upgrade; accepting opens the
		// plan fragment, the label stays Netherlands and no de keys are asked for.
		pick(a, "Germany");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.premium_server_update_dlg), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean upgrade = false;
		for (Fragment f : a.getFragmentManager().getFragments()) upgrade |= f instanceof UpgradeVPNPlanFragment;
		assertTrue(upgrade);
		assertEquals("Netherlands", text(a, R.id.current_server_lbl));
		assertFalse(BackendServer.REQUESTS.stream().anyMatch(r -> r.startsWith("/app/keys?server=de")));
	}

	private static void pick(MainActivity a, String name) {
		// Opens the server list, then clicks each row whose name matches, with a null view and the
		// index as position and id; no match clicks nothing.
		click(a, R.id.current_server_container);
		ListView list = a.findViewById(R.id.servers_list);
		for (int i = 0; i < list.getCount(); i++)
			if (((ServerDescription) list.getItemAtPosition(i)).name.equals(name)) list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
