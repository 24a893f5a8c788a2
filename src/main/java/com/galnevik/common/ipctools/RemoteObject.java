/*
 * Binds to a service, runs a subclass's transaction on the returned binder and blocks the
 * constructing thread until that transaction ends. The connection callback calls transact and then
 * onFinished, which wakes waiting() through the shared monitor. The service is unbound in a
 * finally block whether waiting() returns or throws.
 */
package com.galnevik.common.ipctools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 *  Remote or simple aidl
 */
public abstract class RemoteObject {

    /**
     * Guards mFinished and mCanceled: waiting() waits on it and onFinished notifies it.
     */
    private final Object mMonitor = new Object();

    private boolean mFinished = false;
    private boolean mCanceled = false;

    /**
     * Called from onServiceConnected with the bound binder; any throwable it raises marks the call
     * cancelled and is rethrown into the connection callback.
     */
    protected abstract void transact(IBinder binder);

    public RemoteObject(Context context, Intent intent) {
        ServiceConnection connection = new ServiceConnection(this);
        // When binding fails, the constructor throws before waiting, so nothing is unbound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't connect to service");
        }
        try {
            waiting();
        } finally {
            context.unbindService(connection);
        }
    }

    private void waiting() {
        synchronized (mMonitor) {
            // The loop absorbs spurious wakeups, and an interrupt only records a cancel, so the
            // thread still waits until the transaction has ended.
            while (!mFinished) {
                try {
                    mMonitor.wait();
                } catch (InterruptedException canceled) {
                    mCanceled = true;
                }
            }
            if (mCanceled) {
                // Reached when transact threw or this thread was interrupted while waiting.
                throw new RuntimeException("Transaction was cancelled");
            }
        }
    }

    private void onFinished(boolean wasCanceled) {
        synchronized (mMonitor) {
            // An interrupt that came while waiting stays a cancel.
            mCanceled |= wasCanceled;
            mFinished = true;
            mMonitor.notifyAll();
        }
    }

    private static final class ServiceConnection implements android.content.ServiceConnection {

        private final RemoteObject mRemoteObject;

        ServiceConnection(RemoteObject remoteObject) {
            mRemoteObject = remoteObject;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                mRemoteObject.transact(binder);
            } catch (Throwable t) {
                // Marks the call finished before rethrowing so the waiting thread is released even
                // on failure.
                mRemoteObject.onFinished(true);
                throw t;
            }
            mRemoteObject.onFinished(false);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    }
}
