/*
 * Robolectric tests of the upgrade screens, built on static helpers from ScreensTest and on the
 * billing stub, which returns catalogue prices but refuses every buy. They cover the plan screen's
 * prices and terms dialog, purchases ending unpaid, joining another device's premium account with
 * a code from the backend, and a quota restriction that blocks connecting and leads to the plan
 * screen. tearDown calls close() after each test.
 */
package com.galnevik.securevpn.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.selvitro.vpn.R;
import com.selvitro.vpn.gui.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Account;
import backend.BackendServer;
import host.Host;

import static com.galnevik.securevpn.gui.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@After
	public void tearDown() {
		close();
	}

	/**
	 * Waits until the monthly button shows a dollar sign, meaning the prices from the billing
	 * service have arrived.
	 */
	static UpgradeVPNPlanFragment openPlan(MainActivity a) {
		click(v(main(a), R.id.upgrade_btn));
		UpgradeVPNPlanFragment u = top(a, UpgradeVPNPlanFragment.class);
		Host.idleUntil(() -> text(u, R.id.buy_monthly_subs).contains("$"));
		return u;
	}

	@Test
	public void planScreenShowsStorePricesTermsAndOptions() {
		MainActivity a = launch(null);
		UpgradeVPNPlanFragment u = openPlan(a);
		assertEquals("Monthly: 9.99 $", text(u, R.id.buy_monthly_subs));
		assertEquals("Yearly: 59.99 $", text(u, R.id.buy_annual_subs));
		// 59.99 / 12 = 4.999, shown as 5.00 a month; against 12 × 9.99 = 119.88 a year, the yearly
		// plan saves about 49.96%, shown as 50%.
		assertEquals("5.00 $ a month | billed yearly", text(u, R.id.purchase_subtitle2));
		assertEquals("Save 50%", text(u, R.id.purchase_discount));
		click(v(u, R.id.textview_terms));
		AlertDialog terms = alert();
		assertTrue(message(terms).contains("9.99 $ a month or 59.99 $ a year"));
		press(terms, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		click(v(u, R.id.button_purchase_trial));
		top(a, UpgradeOptionsFragment.class);
	}

	@Test
	public void buyingMonthlyOrAnnualEndsUnpaid() {
		MainActivity a = launch(null);
		UpgradeVPNPlanFragment u = openPlan(a);
		for (int id : new int[]{R.id.buy_monthly_subs, R.id.buy_annual_subs}) {
			// The stub's getBuyIntent answers BILLING_UNAVAILABLE, so each purchase ends in an
			// error dialog, no subscribe request is sent and the account stays free.
			click(v(u, id));
			AlertDialog d = alert();
			assertTrue(message(d), message(d).startsWith("Error: Error purchasing"));
			press(d, DialogInterface.BUTTON_NEUTRAL);
		}
		assertFalse(asked("/app/subscribe"));
		assertFalse(account(a).premium);
	}

	@Test
	public void upgradeByCodeJoinsTheCodesAccount() throws Exception {
		MainActivity a = launch(null);
		String token = main(a).mToken;
		Account other = BackendServer.createAccount("other-device");
		other.premium = true;
		String code;
		// The code comes from the backend's gen-unioncode endpoint for the premium account; every
		// non-digit is stripped, so only its digits remain.
		try (InputStream in = new URL(MainActivity.getTunOpt(a) + "gen-unioncode?token=other-device").openStream()) {
			code = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\D", "");
		}
		click(v(openPlan(a), R.id.button_purchase_trial));
		UpgradeOptionsFragment o = top(a, UpgradeOptionsFragment.class);
		for (String bad : new String[]{"", "123"}) {
			((TextView) v(o, R.id.supreq_email)).setText(bad);
			click(v(o, R.id.upgrade_opt_connect_btn));
			AlertDialog d = alert();
			// An empty field and a wrong code each give an error dialog, with different messages.
			assertEquals(bad.isEmpty() ? a.getString(R.string.error_request_msg) : "invalid code", message(d));
			press(d, DialogInterface.BUTTON_POSITIVE);
		}
		assertNotSame(other, BackendServer.account(token));
		((TextView) v(o, R.id.supreq_email)).setText(code);
		click(v(o, R.id.upgrade_opt_connect_btn));
		Host.idleUntil(() -> asked("/app/reg?token=" + token + "&"));
		// After the reg request, the app's token maps to the very same Account object as
		// other-device, which is why assertSame is used.
		assertSame(other, BackendServer.account(token));
		assertSame(main(a), top(a, MainFragment.class));
		Host.idleUntil(() -> text(main(a), R.id.vpn_plan_val).equals("Premium"));
	}

	@Test
	public void restrictionFromQuotaBlocksConnectAndOffersUpgrade() {
		BackendServer.createAccount("restricted").restrictType = 1;
		MainActivity a = launch("restricted");
		// The alert already shows after launch; dismissing it makes sure the next one comes from
		// tapping connect.
		restrictionAlert(a).dismiss();
		click(v(main(a), R.id.click_acceptor));
		DialogFragment alert = restrictionAlert(a);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.restriction_alert_title_1),
				((TextView) alert.getDialog().findViewById(R.id.restrict_dlg_title)).getText().toString());
		click(alert.getDialog().findViewById(R.id.restrict_dlg_pos_button));
		top(a, UpgradeVPNPlanFragment.class);
		// Accepting the alert opens the plan screen and removes the alert.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("Restriction Alert"));
	}

	static DialogFragment restrictionAlert(MainActivity a) {
		Host.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Restriction Alert") != null);
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Restriction Alert");
	}
}
