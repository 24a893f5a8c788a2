package com.galnevik.securevpn.gui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Main-thread handler that hands messages to a callback. While paused (also before the first
 * onResume) it keeps them and delivers them in order on resume; after onDestroy it drops them.
 */
public final class BufferedHandler extends Handler {

    private final ArrayList<Message> mBuffer = new ArrayList<>();
    private Handler.Callback mCallback;
    private boolean mPaused = true;

    public BufferedHandler(Handler.Callback callback) {
        super(Looper.getMainLooper());
        mCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mCallback == null) {
            return;
        }
        if (mPaused) {
            mBuffer.add(Message.obtain(msg));
            return;
        }
        mCallback.handleMessage(msg);
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        for (Message msg : mBuffer) {
            sendMessage(msg);
        }
        mBuffer.clear();
    }

    public void onDestroy() {
        mCallback = null;
        mBuffer.clear();
        removeCallbacksAndMessages(null);
    }
}
