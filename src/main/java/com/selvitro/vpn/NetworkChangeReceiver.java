/*
 * Reacts to connectivity broadcasts by deciding whether the Wi-Fi network just joined is open,
 * then shows or hides the Wi-Fi warning notification. A connected Wi-Fi network is matched against
 * the saved configurations and skipped if its SSID equals the one MainActivity last stored;
 * otherwise it is looked up in the scan results. A static flag keeps repeated open-network events
 * from showing the warning every time. A non-Wi-Fi or disconnected state hides the warning and
 * resets the flag.
 */
package com.selvitro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galnevik.securevpn.Application;
import com.galnevik.securevpn.NotificationsManager;
import com.galnevik.securevpn.gui.MainActivity;

import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String UNENCRYPTED_WIFI_CONN = "unenccon";
    /**
     * Shared by every broadcast in the process; true after the warning path has run once for an
     * open network.
     */
    private static boolean CONNECTED = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final NotificationsManager notificationsManager = ((Application) context.getApplicationContext()).getNotifications();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            if (activeNetwork.isConnected()) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifi.getScanResults();
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    WifiConfiguration wifiConf = null;
                    String ssid = null;
                    List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
                    // A network that isn't saved (no list, or none matches) can't be checked.
                    if (configuredNetworks == null) {
                        return;
                    }
                    for (WifiConfiguration config : configuredNetworks) {
                        // Drops the first and last characters, the quotes a saved SSID carries: a
                        // saved value of "Home" with its quotes becomes Home. It is set on each
                        // pass, so after the break it belongs to the matched configuration.
                        ssid = config.SSID.substring(1, config.SSID.length() - 1);
                        // Status.CURRENT is the network now in use. The connection's SSID is quoted too.
                        if (config.status == WifiConfiguration.Status.CURRENT || info.getSSID().equals(config.SSID)) {
                            wifiConf = config;
                            break;
                        }
                    }
                    if (wifiConf == null) {
                        return;
                    }
                    String lastSSID = MainActivity.readWiFiSSID(context);
                    // Returning here means only a change of network is evaluated; the stored SSID
                    // is updated before the security check.
                    if (ssid.equals(lastSSID)) {
                        return;
                    } else {
                        MainActivity.writeWiFiSSID(context, ssid);
                    }
                    if (wifiConf != null) {
                        Log.i("WIFI_INFO", wifiConf.toString());
                        // Stays empty when no scan result has the SSID, and empty text holds no
                        // "WPA", so such a network is treated as open.
                        String scanCapabilities = "";
                        for (ScanResult scanResult : scanResults) {
                            if (scanResult.SSID.equals(ssid)) {
                                scanCapabilities = scanResult.capabilities;
                                break;
                            }
                        }
                        // For example "[WPA2-PSK-CCMP][ESS]" counts as secured, while "[WEP][ESS]"
                        // or "[ESS]" counts as open.
                        boolean isWpa = scanCapabilities.contains("WPA");

                        if (isWpa) {
                            notificationsManager.hideWifiState();
                        } else {
                            // The flag alternates across open-network events. The first sets it
                            // true and shows the warning unless MainActivity.readConnectionStatus
                            // returns true; the next only sets it back to false; the third shows
                            // again.
                            if (!CONNECTED) {
                                if (!MainActivity.readConnectionStatus(context)) {
                                    notificationsManager.showWifiState();
                                }
                                CONNECTED = true;
                            } else {
                                CONNECTED = false;
                            }
                        }
                    }
                }
            } else {
                CONNECTED = false;
                Log.d("WifiReceiver", "Don't have Wifi Connection");
                notificationsManager.hideWifiState();
            }
        } else {
            notificationsManager.hideWifiState();
            CONNECTED = false;
        }
    }
}
