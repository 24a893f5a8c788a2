package com.galnevik.securevpn.gui;

import android.content.Context;

/**
 * Checks the device's connectivity each time it is resumed and reports
 * MainFragment.ON_CONNECTION_AVAILABLE or ON_CONNECTION_UNAVAILABLE to the fragment's
 * handleMessage on the main thread, holding the answer while paused.
 */
public final class CheckInternetConnection {

    private final Context mContext;
    private BufferedHandler mHandler;

    public CheckInternetConnection(MainFragment fragment) {
        mContext = fragment.getActivity().getApplicationContext();
        mHandler = new BufferedHandler(fragment);
    }

    public void onPause() {
        if (mHandler == null) {
            return;
        }
        mHandler.onPause();
    }

    public void onResume() {
        if (mHandler == null) {
            return;
        }
        mHandler.onResume();
        mHandler.sendEmptyMessage(Connectivity.isConnected(mContext)
                ? MainFragment.ON_CONNECTION_AVAILABLE : MainFragment.ON_CONNECTION_UNAVAILABLE);
    }

    public void close() {
        if (mHandler == null) {
            return;
        }
        mHandler.onDestroy();
        mHandler = null;
    }
}
