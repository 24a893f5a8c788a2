// Plays the Android host around the app under Robolectric (which neither creates the app's services nor hands in
// their binders by itself): the backend replacement, the VPN and billing services, and a main looper that runs.
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.securevpn.core.OpenVPNService;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
	public static OpenVPNService vpnService;

	/**
	 * Starts the backend replacement and plays a device with Play services installed, whose system keeps the
	 * connectivity broadcast sticky; registers the services that the app binds.
	 */
	public static void start() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gms);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowApplication shadow = shadowOf(app);
		vpnService = Robolectric.setupService(OpenVPNService.class);
		shadow.setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
				vpnService.onBind(new Intent()));
		Intent billing = InAppBillingHelper2.IN_APP_BILLING_SERVICE_BIND_INTENT;
		shadow.setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName(billing.getPackage(), BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(billing));
	}

	/** Stops the VPN and the backend replacement, and forgets the backend's state. */
	public static void stop() {
		if (vpnService != null) vpnService.getManagement().stopVPN(true);
		BackendServer.stop();
		BackendServer.reset();
	}

	/** Runs the services that the app started since the last call, as the system would. */
	public static void runStartedServices() {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			// Robolectric lists bindService's intents here too. Binds to the VPN service start nothing but a
			// disconnect (which the service's onBind does); binds to other apps' services are no starts.
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName(), action = intent.getAction();
			if (name.equals(OpenVPNService.class.getName())) {
				if (action == null ? intent.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID) : action.equals(OpenVPNService.DISCONNECT_VPN)) {
					vpnService.onStartCommand(intent, 0, 1);
				}
			} else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				try {
					Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Runs the main looper (its clock moving on) and started services until the condition holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runStartedServices();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
