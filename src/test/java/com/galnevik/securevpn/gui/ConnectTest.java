/*
 * Tests the main connect button through the VPN permission, cancel-while-connecting, rate dialog
 * and boot receiver flows. Launching, clicking, reading text and closing come from StartTest's
 * static helpers, and tearDown's end() closes what they opened. connected requires both the
 * backend's single live tunnel and the connected label with its container visible, so the UI and
 * the network are checked together.
 */
package com.galnevik.securevpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.galnevik.securevpn.core.OpenVPNService;
import com.galnevik.securevpn.core.ProfileManager;
import com.galnevik.securevpn.core.VpnProfile;
import com.selvitro.vpn.R;
import com.selvitro.vpn.VPNStarter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import backend.BackendServer;
import host.Host;

import static com.galnevik.securevpn.gui.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@After
	public void tearDown() {
		end();
	}

	private static boolean connected(MainActivity a) {
		return BackendServer.vpnConnections() == 1 && look(a, R.string.servers_list_promt_connected, R.id.connection_connect_container);
	}

	/**
	 * True when the connect label shows the given string and the given container is visible.
	 */
	private static boolean look(MainActivity a, int label, int container) {
		return text(a, R.id.connect_through_lbl).equals(a.getString(label)) && a.findViewById(container).getVisibility() == View.VISIBLE;
	}

	private static void connect(MainActivity a) {
		// Without this, the click would start the consent activity instead of connecting.
		ShadowVpnService.setPrepareResult(null); // permission granted before
		click(a, R.id.click_acceptor);
		Host.idleUntil(() -> connected(a));
	}

	private static void disconnect(MainActivity a) {
		click(a, R.id.click_acceptor);
		Host.idleUntil(() -> BackendServer.vpnConnections() == 0 && look(a, R.string.servers_list_promt, R.id.connection_disconnect_frame));
	}

	@Test
	public void connectAsksPermissionStartsServiceShowsAdAndConnectedLook() {
		MainActivity a = launch();
		click(a, R.id.click_acceptor);
		// Without a prepared result, the click only starts the consent activity for a result; no
		// tunnel exists until RESULT_OK is delivered.
		Intent permission = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(0, BackendServer.vpnConnections());
		shadowOf(a).receiveResult(permission, Activity.RESULT_OK, null);
		Host.idleUntil(() -> connected(a));
		assertEquals(a.getString(R.string.connecting_state), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.main_speedup_connection), text(a, R.id.upgrade_btn));
		assertTrue(MainActivity.readConnectionStatus(a));
	}

	@Test
	public void disconnectShowsRateDialogOnlyAtKeptCount() {
		// The count starts at 4. The first disconnect shows the rate dialog and the second does
		// not, and the count ends at 6, one more per disconnect.
		app().getSharedPreferences("ratedialog_pref", Context.MODE_PRIVATE).edit().putInt("ratcount", 4).commit();
		MainActivity a = launch();
		connect(a);
		disconnect(a);
		assertFalse(MainActivity.readConnectionStatus(a));
		android.app.DialogFragment rate = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("RatingDialogFragment");
		assertNotNull(rate);
		shadowOf(app()).checkActivities(true); // no store app: rating opens nothing and closes the dialog
		rate.getDialog().findViewById(R.id.ratedlg_rateBtn).performClick();
		shadowOf(app()).checkActivities(false);
		Host.idleUntil(() -> a.getFragmentManager().findFragmentByTag("RatingDialogFragment") == null);
		connect(a);
		disconnect(a);
		assertNull(a.getFragmentManager().findFragmentByTag("RatingDialogFragment"));
		assertEquals(6, app().getSharedPreferences("ratedialog_pref", Context.MODE_PRIVATE).getInt("ratcount", 0));
	}

	@Test
	public void cancelWhileConnectingAsksThenStops() throws IOException {
		BackendServer.createAccount("premium").premium = true;
		app().getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("token", "premium").commit();
		// An endpoint whose accept queue is full: the tunnel stays in "connecting".
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < 4; i++) {
				try {
					new Socket().connect(slow.getLocalSocketAddress(), 200);
				} catch (IOException full) {
					break;
				}
			}
			MainActivity a = launch();
			ShadowVpnService.setPrepareResult(null);
			click(a, R.id.click_acceptor);
			assertNull(ShadowToast.getLatestToast());
			// Peeks at the service start intent to find the profile, then points that profile at
			// the blocked listener, so the tunnel hangs in connecting.
			Intent start = shadowOf(a.getApplication()).peekNextStartedService();
			VpnProfile profile = ProfileManager.getInstance(a).get(start.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
			profile.mServerName = "127.0.0.1";
			profile.mServerPort = String.valueOf(slow.getLocalPort());
			Host.idleUntil(() -> a.findViewById(R.id.connection_progess_frame).getVisibility() == View.VISIBLE);
			click(a, R.id.click_acceptor);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.cancel_connection_query), shadowOf(ask).getMessage().toString());
			// The negative answer keeps the connection attempt going, and the progress frame stays
			// visible.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// A condition that is already true just pumps the host and looper once.
			Host.idleUntil(() -> true);
			assertEquals(View.VISIBLE, a.findViewById(R.id.connection_progess_frame).getVisibility());
			click(a, R.id.click_acceptor);
			// The positive answer stops the attempt and restores the disconnected look, with the
			// progress frame gone.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idleUntil(() -> look(a, R.string.servers_list_promt, R.id.connection_disconnect_frame)
					&& a.findViewById(R.id.connection_progess_frame).getVisibility() == View.GONE);
			assertFalse(MainActivity.readConnectionStatus(a));
		}
	}

	@Test
	public void bootRelaunchesAndReconnectsOnlyWhenVpnWasOn() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The VPN was never on, so boot starts no activity.
		new VPNStarter().onReceive(app(), boot);
		assertNull(shadowOf(app()).getNextStartedActivity());
		MainActivity a = launch();
		connect(a);
		// After a connect the kept connection status is on, so boot relaunches MainActivity.
		new VPNStarter().onReceive(app(), boot);
		Intent relaunch = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// Reboot: the app and its tunnel are gone, the kept status stays.
		OPEN.remove(0).close();
		// Drops the tunnel the way a reboot would, without going through the UI, so the kept
		// status stays on.
		Host.vpnService.getManagement().stopVPN(false);
		Host.idleUntil(() -> BackendServer.vpnConnections() == 0);
		// Opening the relaunch intent must reconnect without any click.
		open(relaunch);
		Host.idleUntil(() -> BackendServer.vpnConnections() == 1);
	}
}
