/*
 * Broadcast receiver that does nothing unless MainActivity.readConnectionStatus returns true.
 * Otherwise it launches MainActivity with the "areb" extra set to true.
 */
package com.selvitro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnevik.securevpn.gui.MainActivity;

public class VPNStarter extends BroadcastReceiver {
    public static final String START_KEY = "areb";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MainActivity.readConnectionStatus(context)){
            return;
        }
        //Start main activity
        Intent intentRun = new Intent(Intent.ACTION_MAIN);
        intentRun.setClass(context, MainActivity.class);
        // Needed because a receiver's context is not an activity, and starting an activity from it
        // requires a new task.
        intentRun.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentRun.putExtra(START_KEY, true);
        context.startActivity(intentRun);
    }
}
