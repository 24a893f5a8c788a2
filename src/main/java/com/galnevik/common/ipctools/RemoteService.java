/*
 * Keeps a binding to a service and passes connection, disconnection, broadcast and result events
 * to registered observers. Both connection callbacks go through setService(binder, lastTask),
 * which wraps the event in a PendingTask and either posts it to the handler or runs it inline. The
 * task then calls setService(binder), which notifies observers and registers or unregisters the
 * optional broadcast receiver. Broadcasts, coded by action hash, and results from a ResultReceiver
 * placed in the bind intent both reach observers through notifyMessage, which drops them once
 * released. close() unbinds, queues a final disconnect task that also drops every observer, and
 * then marks the instance released.
 */
package com.galnevik.common.ipctools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Closeable;

/**
 * Don't forget close connection
 */
public final class RemoteService implements Closeable {

    private final Observable mObservable = new Observable();
    private final Context mContext;
    private final Connection mConnection = new Connection(this);
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(this);

    /**
     * Null when connect() ran on a thread without a Looper and no handler was given; tasks then
     * run inline on the binding callback thread.
     */
    private final Handler mHandler;
    /**
     * True only when connect() may create the handler itself; only that handler has its queue
     * cleared by pendingClose, and a caller-supplied handler is left alone.
     */
    private final boolean mCleanHandler;
    private final IntentFilter mIntentFilter;

    /**
     * Both flags are read from binding callbacks and handler tasks, hence volatile.
     */
    private volatile boolean mReceiverIsRegistered = false;
    private volatile boolean mReleased;

    private RemoteService(Builder builder, Intent intent) {
        mContext = builder.context;
        mHandler = builder.handler;
        mCleanHandler = builder.autoCreateHandler;
        mIntentFilter = builder.intentFilter;
        // A non-empty key puts a ResultReceiver into the bind intent under that key, so the
        // service can send results; the result code becomes the observers' message code.
        if (!TextUtils.isEmpty(builder.key)) {
            intent.putExtra(builder.key, new ResultReceiver(this, mHandler));
        }
        if (!mContext.bindService(intent, mConnection, builder.flags)) {
            throw new RuntimeException("Can't connect to service");
        }
    }

    private void setService(IBinder binder, boolean lastTask) {
        // lastTask is true only for the task queued by close().
        PendingTask currentTask = new PendingTask(this, binder, lastTask);
        if (mHandler != null) {
            mHandler.post(currentTask);
        } else {
            currentTask.run();
        }
    }

    private void setService(IBinder binder) {
        if (binder == null) {
            // The flag tracks the connected state even with no filter, so repeated disconnects
            // neither unregister twice nor skip the next registration.
            if (mReceiverIsRegistered) {
                if (mIntentFilter != null) {
                    mContext.unregisterReceiver(mBroadcastReceiver);
                }
                mReceiverIsRegistered = false;
            }
            mObservable.notifyDisconnected();
        } else {
            // Observers get onConnected before the receiver is registered, so a sticky broadcast
            // forwarded below arrives after the connect event.
            mObservable.notifyConnected(binder);
            if (!mReceiverIsRegistered) {
                if (mIntentFilter != null) {
                    // registerReceiver returns the current sticky intent matching the filter, if
                    // any, and it is forwarded at once as a message.
                    Intent intent = mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, null, mHandler);
                    if (intent != null) {
                        sendMessage(intent);
                    }
                }
                mReceiverIsRegistered = true;
            }
        }
    }

    private void sendMessage(Intent intent) {
        String action = intent.getAction();
        // The message code is the action's hashCode, or 0 when the action is null or empty; for
        // example, action "x" gives code 120. Extras may be null.
        notifyMessage(!TextUtils.isEmpty(action) ? action.hashCode() : 0, intent.getExtras());
    }

    private void notifyMessage(int code, Bundle extras) {
        if (!mReleased) {
            mObservable.onMessage(code, extras);
        }
    }

    public final void registerObserver(Observer observer) {
        if (!mReleased) {
            mObservable.registerObserver(observer);
        }
    }

    public final void unregisterObserver(Observer observer) {
        if (!mReleased) {
            mObservable.unregisterObserver(observer);
        }
    }

    private void pendingClose() {
        // Also drops anything still queued on an auto-created handler, such as results posted by
        // the ResultReceiver after the final task.
        if (mHandler != null && mCleanHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mObservable.unregisterAll();
    }

    @Override
    public final void close() {
        // Unbinds first, then queues the final task, which notifies observers and drops them.
        // mReleased is set last, so a final task that runs inline still delivers the disconnect.
        // A second close does nothing.
        if (mReleased) {
            return;
        }
        mContext.unbindService(mConnection);
        // Passing lastTask lets the task run although mReleased is set right after, so observers
        // receive onDisconnected before they are removed.
        setService(null, true);
        mReleased = true;
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            // An unclosed instance is closed here, and the thrown exception carries the leak
            // message; super.finalize runs either way.
            if (!mReleased) {
                close();
                throw new RuntimeException("\n" +
                        "A resource was acquired at attached stack trace but never released.\n" +
                        "See java.io.Closeable for info on avoiding resource leaks.");
            }
        } finally {
            super.finalize();
        }
    }

    public static Builder create(Context context) {
        // The application context is kept, so the binding and receiver do not hold the caller's
        // context.
        return new Builder(context.getApplicationContext());
    }

    public static final class Builder {

        final Context context;

        Handler handler = null;
        /**
         * flags() replaces this value entirely, so callers must include BIND_AUTO_CREATE
         * themselves if they still want it.
         */
        int flags = Context.BIND_AUTO_CREATE;

        private boolean autoCreateHandler = true;
        private String key = null;
        private IntentFilter intentFilter;

        private Builder(Context context) {
            this.context = context;
        }

        public final Builder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public final Builder handler(Handler handler) {
            this.handler = handler;
            // Even handler(null) turns off auto-creation, which makes every task run inline.
            autoCreateHandler = false;
            return this;
        }

        public final Builder key(String key) {
            this.key = key;
            return this;
        }

        public final Builder filter(IntentFilter intentFilter) {
            this.intentFilter = intentFilter;
            return this;
        }

        /**
         * Binds to the service with {@link Context#bindService}
         *
         * @return {@link RemoteService}
         */
        public final RemoteService connect(Intent intent) {
            Looper looper = Looper.myLooper();
            // Looper.myLooper() is null on threads without a looper, and then no handler is
            // created.
            if (handler == null && autoCreateHandler && looper != null) {
                handler = new Handler(looper);
            }
            return new RemoteService(this, intent);
        }
    }

    private static final class BroadcastReceiver extends android.content.BroadcastReceiver {

        private final RemoteService mRemoteService;

        private BroadcastReceiver(RemoteService remoteService) {
            mRemoteService = remoteService;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            mRemoteService.sendMessage(intent);
        }
    }

    private static final class ResultReceiver extends android.os.ResultReceiver {

        private final RemoteService mRemoteService;

        ResultReceiver(RemoteService remoteService, Handler handler) {
            super(handler);
            mRemoteService = remoteService;
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            mRemoteService.notifyMessage(resultCode, resultData);
        }
    }

    private static final class PendingTask implements Runnable, Closeable {

        private final RemoteService mRemoteService;
        private final IBinder mService;
        private final boolean mLastTask;

        PendingTask(RemoteService remoteService, IBinder binder, boolean lastTask) {
            mRemoteService = remoteService;
            mService = binder;
            mLastTask = lastTask;
        }

        @Override
        public final void run() {
            // A task queued before close but run after it is skipped, unless it is the final task.
            if (!mRemoteService.mReleased || mLastTask) {
                mRemoteService.setService(mService);
            }
            // For the final task this runs pendingClose after the disconnect has been delivered.
            close();
        }

        @Override
        public final void close() {
            if (mLastTask) {
                mRemoteService.pendingClose();
            }
        }
    }

    private static final class Connection implements ServiceConnection {

        private final RemoteService mRemoteService;

        Connection(RemoteService remoteService) {
            mRemoteService = remoteService;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Callbacks that arrive after close() are ignored.
            if (!mRemoteService.mReleased) {
                mRemoteService.setService(binder, false);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            if (!mRemoteService.mReleased) {
                mRemoteService.setService(null, false);
            }
        }
    }

    private static final class Observable extends android.database.Observable<Observer> {

        public final void notifyConnected(IBinder binder) {
            synchronized (mObservers) {
                // Walking backwards lets an observer unregister itself during its callback without
                // shifting entries not yet visited; the lock is reentrant, so unregistering on the
                // same thread does not block.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onConnected(binder);
                }
            }
        }

        public final void notifyDisconnected() {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onDisconnected();
                }
            }
        }

        public final void onMessage(int code, Bundle extras) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onMessage(code, extras);
                }
            }
        }
    }

    public static abstract class Observer {

        protected abstract void onConnected(IBinder binder);

        protected abstract void onDisconnected();

        /**
         * By default messages are ignored; subclasses override to handle them.
         */
        protected void onMessage(int code, Bundle extras) {
        }
    }
}
