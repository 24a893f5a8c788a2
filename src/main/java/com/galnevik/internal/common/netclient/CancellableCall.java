/*
 * Wraps an OkHttp Call so that an Android CancellationSignal can cancel it. The constructor
 * registers a listener on the signal, and when the signal fires the listener cancels the wrapped
 * call. Every other method forwards to the wrapped call. After a synchronous execute returns, the
 * listener is detached from the signal.
 */
package com.galnevik.internal.common.netclient;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import okio.Timeout;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class CancellableCall implements Call {
    private final Call mCall;
    private final CancellationSignal mCancellationSignal;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public CancellableCall(final @NonNull Call call, final @NonNull CancellationSignal cancellationSignal) {
        mCall = call;
        mCancellationSignal = cancellationSignal;

        // The listener holds this wrapper only weakly, so the signal does not keep the wrapper
        // alive.
        mCancellationSignal.setOnCancelListener(new OnCancelListener(this));
    }

    @Override
    public final Request request() {
        return mCall.request();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final Response execute() throws IOException {
        final Response response = mCall.execute();

        // Once execute returns, the listener is detached, so a later cancel on the signal no
        // longer reaches this call; if execute throws, the listener stays attached.
        mCancellationSignal.setOnCancelListener(null);

        return response;
    }

    @Override
    public final void enqueue(final Callback responseCallback) {
        mCall.enqueue(responseCallback);
    }

    @Override
    public final void cancel() {
        mCall.cancel();
    }

    @Override
    public final boolean isExecuted() {
        return mCall.isExecuted();
    }

    @Override
    public final boolean isCanceled() {
        return mCall.isCanceled();
    }

    @Override
    public Timeout timeout()
    {
        return mCall.timeout();
    }

    @Override
    public Call clone(){
        // This returns a copy of the wrapped call, not a CancellableCall, so the copy is not tied
        // to the signal.
        return mCall.clone();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class OnCancelListener implements CancellationSignal.OnCancelListener {
        private final WeakReference<CancellableCall> mCancellableCall;

        OnCancelListener(final @NonNull CancellableCall cancellableCall) {
            mCancellableCall = new WeakReference<>(cancellableCall);
        }

        @Override
        public final void onCancel() {
            final CancellableCall cancellableCall = mCancellableCall.get();

            // If the wrapper has already been garbage-collected, there is nothing left to cancel.
            if (cancellableCall == null) {
                return;
            }
            cancellableCall.cancel();
        }
    }
}
