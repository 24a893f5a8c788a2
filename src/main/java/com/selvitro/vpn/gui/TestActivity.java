/*
 * An activity that only sets its layout. It also declares BundleLoader, a loader base that caches
 * one Bundle result and clears each bundle it drops. AppDataLoader, declared alongside it, is a
 * subclass whose load returns null.
 */
package com.selvitro.vpn.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AppCompatActivity;

import com.selvitro.vpn.R;

import java.util.Locale;

public final class TestActivity extends AppCompatActivity {

	private static final String TAG = "TestActivity";

	private static final boolean LOG_DEBUG = false;

	private static final Locale LOG_LOCALE = Locale.ENGLISH;

	private static final String LOG_FORMAT_WHAT_THE_VIEW = "What the view: %d?";

	@Override
	protected final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_test);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

    /**
     * Its load returns null, so mData stays null and every onStartLoading forces a new load.
     */
    private static final class AppDataLoader extends BundleLoader {

        public AppDataLoader(final Context context, final Bundle bundle) {
            super(context, bundle);
        }

        @Override
        protected final Bundle loadInBackground(final Bundle bundle) {
            return null;
        }
    }

	/**
	 * Subclasses implement loadInBackground(Bundle), which receives the arguments given at
	 * construction.
	 */
	private static abstract class BundleLoader extends AsyncTaskLoader<Bundle> {

		private final Bundle mArguments;

		/**
		 * The last delivered result. It is re-delivered when loading starts again and cleared when
		 * it is replaced or the loader is reset.
		 */
		private Bundle mData = null;

		public BundleLoader(final Context context, final Bundle arguments) {
			super(context);
			mArguments = arguments;
		}

		@Override
		public final Bundle loadInBackground() {
			return loadInBackground(mArguments);
		}

		@Override
		public final void deliverResult(Bundle data) {
			// A result that arrives after reset is not kept. It is cleared at once.
			if (isReset()) {
				releaseResources(data);
				return;
			}
			Bundle oldData = mData;
			mData = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
			// The old bundle is cleared only when it is a different object, so re-delivering the
			// cached bundle from onStartLoading doesn't wipe it.
			if (oldData != null && oldData != data) {
				releaseResources(oldData);
			}
		}

		@Override
		protected final void onStartLoading() {
			super.onStartLoading();
			if (mData != null) {
				deliverResult(mData);
			}
			// A new load runs when the content has changed or nothing is cached.
			if (takeContentChanged() || mData == null) {
				forceLoad();
			}
		}

		@Override
		protected final void onStopLoading() {
			super.onStopLoading();
			cancelLoad();
		}

		@Override
		public final void onCanceled(final Bundle data) {
			super.onCanceled(data);
			// The result of a canceled load is discarded and cleared.
			releaseResources(data);
		}

		@Override
		protected final void onReset() {
			super.onReset();
			onStopLoading();
			if (mData != null) {
				releaseResources(mData);
				mData = null;
			}
		}
		
		private void releaseResources(final Bundle data) {
			data.clear();
		}

		protected abstract Bundle loadInBackground(Bundle arguments);
	}
}
