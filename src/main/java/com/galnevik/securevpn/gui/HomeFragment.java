/*
 * Sits as a retained fragment with no view between a host activity that implements Callbacks and
 * two event sources: broadcasts for one action, and cursor queries on content URIs. HomeReceiver
 * queues intents while no activity is attached and replays them on the next attach, so onAttach
 * and onDetach decide where delivery goes. load() packs a query into a Bundle keyed by the URI's
 * hash, and LoaderCallbacks turns it into a CursorLoader whose results flow back through the
 * fragment to the receiver's current Callbacks. onDestroy tears down the handler, the loaders and
 * then the receiver, in that order.
 */
package com.galnevik.securevpn.gui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HomeFragment extends Fragment {

  static final String TAG = HomeFragment.class.getName();

  private static final String ARG_INTENT = "intent";
  private static final String EXTRA_URI = "com.securevpn.extras.URI";
  private static final String EXTRA_PROJECTION = "com.securevpn.extras.PROJECTION";
  private static final String EXTRA_SELECTION = "com.securevpn.extras.SELECTION";
  private static final String EXTRA_SELECTION_ARGS = "com.securevpn.extras.SELECTION_ARGS";
  private static final String EXTRA_SORT_ORDER = "com.securevpn.extras.SORT_ORDER";

  private Context mContext = null;
  private volatile Handler mBufferedHandler;
  /**
   * Static, so every instance shares one pool, sized to the processor count: four threads on a
   * four-core device.
   */
  private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE =
      Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

  /**
   * Ids of loaders started by load(), so a repeated URI restarts its loader instead of starting a
   * second one, and destroyLoader knows which ids to destroy.
   */
  private final ArrayList<Integer> mLoaderIds = new ArrayList<>();
  private LoaderCallbacks mLoaderCallbacks = null;
  private HomeReceiver mBroadcastReceiver = null;
  private boolean mFlag=false;

  public HomeFragment(){
    super();

    // Retained, so the receiver and the loader ids survive activity recreation; the next onAttach
    // points the receiver at the new activity.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Activity activity){
    // On API 23 and later onAttach(Context) runs onAttachInternal itself, so this path returns
    // early there and it does not run twice.
    onAttachHoneycomb(activity);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return;

    onAttachInternal(activity);
  }

  @Override
  public void onAttach(Context context){
    onAttachMarshmallow(context);
    onAttachInternal(context);
  }

  private final void onAttachHoneycomb(Activity activity) {
    super.onAttach(activity);
  }

  private final void onAttachMarshmallow(Context context) {
    super.onAttach(context);
  }

  /**
   * Hands the new host to an existing receiver, which then flushes intents queued while detached;
   * on the first attach the receiver is still null, because onCreate builds it afterwards.
   */
  private final void onAttachInternal(Context context) {
    mContext = context;

    if (mBroadcastReceiver != null){
      mBroadcastReceiver.onAttach(context);
    }
  }

  @Override
  public final void onDetach(){
    // The receiver is detached before mContext is dropped, so broadcasts that arrive later are
    // queued and do not reach the old activity.
    if (mBroadcastReceiver != null){
      mBroadcastReceiver.onDetach();
    }

    mContext = null;
    super.onDetach();
  }

  @Override
  public final  void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // Only builds the callbacks once; no loader starts until load() is called.
    createLoader();
    // mContext is already set here, because onAttach runs before onCreate; the intent is the one
    // stored by newInstance.
    mBroadcastReceiver = new HomeReceiver(mContext, (Intent) getArguments().getParcelable(ARG_INTENT));


      if(getArguments()==null){
          return;
      }

      // Keeps the current value when the key is absent.
      mFlag = getArguments().getBoolean("SOME_BOOL",mFlag);
      // new Handler() binds to the main thread's looper here, so the flag is set on that thread
      // after 5000 ms.
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {

mFlag=true;

          }
      },5000);



  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("HomeFragment.onCreateView() - "+mFlag);
        return super.onCreateView(inflater, container, savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {



        Bundle bundle = (getArguments()!=null)?getArguments():new Bundle();
        // Writes the flag under the same key that onCreate reads from the arguments.
        bundle.putBoolean("SOME_BOOL",mFlag);
super.onSaveInstanceState(outState);
    }
    @Override
  public final void onDestroy(){
    // Handler and loaders go first, while the receiver still holds callbacks; the receiver then
    // unregisters itself and calls onDone.
    destroyHandler();
    destroyLoader();

    mBroadcastReceiver.onDestroy();
    mBroadcastReceiver = null;
    super.onDestroy();
  }

  @Override
  public void onPause(){
    pauseHandler();
    super.onPause();
  }

  @Override
  public void onResume(){
    resumeHandler();
    super.onResume();
  }

  private final Context getContextCompat(){
    // The application context keeps the CursorLoader from holding the activity.
    return mContext.getApplicationContext();
  }

  private final void createLoader(){
    if (mLoaderCallbacks != null){
      return;
    }

    mLoaderCallbacks = new LoaderCallbacks(this);


    // Debug logging is a static setting, so it applies to every LoaderManager in the process.
    LoaderManager.enableDebugLogging(true);
  }

  private final void destroyLoader(){
    if (mLoaderCallbacks == null){
      return;
    }
    // Clearing the weak reference first makes any onLoaderReset fired by the destroyLoader calls
    // below return early instead of reaching the activity.
    mLoaderCallbacks.onDestroy();
    mLoaderCallbacks = null;

    final LoaderManager loaderManager = getLoaderManager();
    if (loaderManager != null){
      for (int i = 0; i < mLoaderIds.size(); i++){
        loaderManager.destroyLoader(mLoaderIds.get(i));
      }
    }
    mLoaderIds.clear();
  }

  @Override
  public final LoaderManager getLoaderManager(){
    return super.getLoaderManager();
  }

  /**
   * Loaders are keyed by uri.hashCode(): the first call for a given URI string adds its id and
   * calls initLoader, and a later call with the same string restarts that loader with the new
   * arguments. Returns quietly while detached.
   */
  final void load(final String uri, final String[] projection, final String selection, final String[] selectionArgs,
                  final String sortOrder){
    if (getActivity() == null){
      return;
    }

    final LoaderManager loaderManager = getLoaderManager();
    if (loaderManager == null){
      return;
    }

    final int loaderId = uri.hashCode();
    final Bundle args = new Bundle();
    args.putString(EXTRA_URI, uri);
    args.putStringArray(EXTRA_PROJECTION, projection);
    args.putString(EXTRA_SELECTION, selection);
    args.putStringArray(EXTRA_SELECTION_ARGS, selectionArgs);
    args.putString(EXTRA_SORT_ORDER, sortOrder);
    if (mLoaderIds.contains(loaderId)){
      loaderManager.restartLoader(loaderId, args, mLoaderCallbacks);
    }
    else {
      mLoaderIds.add(loaderId);
      loaderManager.initLoader(loaderId, args, mLoaderCallbacks);
    }
  }

  final void onNewIntent(Intent intent){
    // Feeds the intent through the same path as a broadcast, so it is queued while no activity is
    // attached.
    mBroadcastReceiver.onReceive(mContext, intent);
  }

  private final void onLoadFinished(String uri, Cursor cursor){
    // Results go to whichever activity is attached now; results that arrive while detached are
    // dropped, not queued.
    if (mBroadcastReceiver == null || mBroadcastReceiver.getCallbacks() == null){
      return;
    }

    mBroadcastReceiver.getCallbacks().onLoadFinished(uri, cursor);
  }

  private final void onLoaderReset(String uri){
    if (mBroadcastReceiver == null || mBroadcastReceiver.getCallbacks() == null){
      return;
    }

    mBroadcastReceiver.getCallbacks().onLoaderReset(uri);
  }

  private final void destroyHandler(){
    if (mBufferedHandler == null){
      return;
    }

    mBufferedHandler = null;
  }

  private final void pauseHandler(){
    if (mBufferedHandler == null){
      return;
    }

  }

  private final void resumeHandler(){
    if (mBufferedHandler == null){
      return;
    }

  }

  static final HomeFragment newInstance(FragmentManager fragmentManager, Intent intent){
    final HomeFragment fragment = new HomeFragment();

    final Bundle args = new Bundle();
    args.putParcelable(ARG_INTENT, intent);
    fragment.setArguments(args);

    // The commit is asynchronous, so onAttach and onCreate run later on the main thread.
    fragmentManager.beginTransaction().add(fragment, TAG).commit();

    return fragment;
  }

  /**
   * Counts up by PERIOD on the given executor and sends one message to the handler on each run.
   */
  private static final class UpdateSessionTimer implements Runnable {

    private static final long INITIAL_DELAY = 0L;
    private static final long PERIOD = 100L;
    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    private boolean mTick = false;
    private int mCounter = -1;
    private final long mRemainingSeconds;
    private volatile Handler mHandler;
    private final ScheduledFuture<Void> mScheduledFuture;

    @SuppressWarnings("unchecked")
    public UpdateSessionTimer(Handler handler, ScheduledExecutorService executorService, long remainingSeconds){
      if (handler == null
          || executorService == null) {
        throw new IllegalArgumentException("Arguments cannot be a null");
      }

      mHandler = handler;
      mRemainingSeconds = remainingSeconds;
      // Starts with no delay, so the handler and the remaining time have to be set before
      // scheduling.
      mScheduledFuture = (ScheduledFuture<Void>) executorService.scheduleAtFixedRate(this, INITIAL_DELAY, PERIOD, TIME_UNIT);
    }

    final void onDestroy(){
      // cancel(true) stops further runs and interrupts a running one; run() checks for that
      // interrupt between its steps.
      mScheduledFuture.cancel(true);
      mHandler = null;
    }

    @Override
    public final void run(){
      if (Thread.currentThread().isInterrupted()
          || mHandler == null){
        return;
      }

      // Java's remainder keeps the sign: on the first run -1 % 1000 is -1, below 500, so tick is
      // true.
      mTick = (mCounter % 1000) < 500;

      if (Thread.currentThread().isInterrupted()
          || mHandler == null) {
        return;
      }

      // Moves the counter from -1 to 99 on the first run, then to 199, 299 and so on.
      mCounter += PERIOD;
      if (Thread.currentThread().isInterrupted()
          || mHandler == null){
        return;
      }

      // Sends 58 once the counter passes mRemainingSeconds; otherwise sends 57 with the difference
      // in arg1 and the tick as 1 or 0 in arg2. For example, with 1000 and a counter of 99, arg1
      // is 901.
      if (mCounter > mRemainingSeconds){
        Message.obtain(mHandler, 58).sendToTarget();
      }
      else {
        Message.obtain(mHandler, 57, (int) (mRemainingSeconds - mCounter), mTick ? 1 : 0).sendToTarget();
      }
    }
  }

  /**
   * Between calls, exactly one of mQueue and mCallbacks is non-null; onReceive relies on this.
   */
  private static final class HomeReceiver extends BroadcastReceiver {

    static final String TAG = HomeReceiver.class.getName();

    private static final IntentFilter INTENT_FILTER = new IntentFilter("Service Action");

    private Callbacks mCallbacks = null;
    private Queue<Intent> mQueue = new LinkedBlockingQueue<>();

    HomeReceiver(Context context, Intent initIntent){
      super();

      // Throws IllegalStateException unless the context implements Callbacks, and leaves mQueue
      // null.
      onAttach(context);
      // Not exported: only this app's broadcasts reach the callbacks. Before API 33 a signature
      // permission that only this app holds does the same.
      Context app = ((Context) mCallbacks).getApplicationContext();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        app.registerReceiver(this, INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
      else
        app.registerReceiver(this, INTENT_FILTER, app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);


      // onInit runs once, with the action and extras of the intent given to newInstance.
      mCallbacks.onInit(initIntent.getAction(), initIntent.getExtras());
    }

    @Override
    public final void onReceive(Context context, Intent intent){
      if (mQueue != null
          && mCallbacks == null){
        // While detached, the intent is kept for onAttach, in arrival order.
        mQueue.offer(intent);
        return;
      }

      if (mQueue != null
          || mCallbacks == null){
        Log.wtf(TAG, "One of [mQueue, mCallbacks] must be null, other - not null", new IllegalStateException());
        return;
      }

      mCallbacks.onReceive(intent.getAction(), intent.getExtras());
    }

    final void onAttach(Context context){
      if (!(context instanceof Callbacks)){
        throw new IllegalStateException("Activity must implement receiver's callbacks.");
      }

      mCallbacks = (Callbacks) context;


      Intent pendingIntent;
      // Queued intents are replayed in arrival order before any new broadcast; after the first
      // attach mQueue is null, so the loop is skipped.
      while (mQueue != null
          && (pendingIntent = mQueue.poll()) != null){
        mCallbacks.onReceive(pendingIntent.getAction(), pendingIntent.getExtras());
      }

      mQueue = null;
    }

    final void onDetach(){
      mCallbacks = null;
      // A fresh queue buffers intents until the next onAttach.
      mQueue = new LinkedBlockingQueue<>();
    }

    final void onDestroy(){
      ((Context) mCallbacks).getApplicationContext().unregisterReceiver(this);

      mCallbacks.onDone();
      mCallbacks = null;
    }

    private final Callbacks getCallbacks(){
      return mCallbacks;
    }

  }

  /**
   * Implemented by the host activity; HomeReceiver.onAttach enforces this.
   */
  interface Callbacks {

    void onInit(String action, Bundle extras);

    void onReceive(String action, Bundle extras);

    void onDone();

    void onLoadFinished(String uri, Cursor cursor);

    void onLoaderReset(String uri);


    void onSessionTimer(int remainingSeconds, boolean tick);
  }

  /**
   * Holds the fragment weakly; once it is collected or cleared by onDestroy, each callback returns
   * null or does nothing.
   */
  private static class LoaderCallbacks implements android.app.LoaderManager.LoaderCallbacks<Cursor>{

    private final WeakReference<HomeFragment> mHomeFragment;

    private LoaderCallbacks(HomeFragment homeFragment) {
      mHomeFragment = new WeakReference<>(homeFragment);
    }

    private final void onDestroy(){
      mHomeFragment.clear();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args){
      final HomeFragment homeFragment = mHomeFragment.get();
      if (homeFragment == null){
        return null;
      }

      final Context context = homeFragment.getContextCompat();
      if (context == null){
        return null;
      }

      // Unpacks the Bundle built by load(), under the same keys.
      return new CursorLoader(context,
          Uri.parse(args.getString(EXTRA_URI)),
          args.getStringArray(EXTRA_PROJECTION),
          args.getString(EXTRA_SELECTION),
          args.getStringArray(EXTRA_SELECTION_ARGS),
          args.getString(EXTRA_SORT_ORDER));
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
      final HomeFragment homeFragment = mHomeFragment.get();
      if (homeFragment == null){
        return;
      }

      final CursorLoader cursorLoader = (CursorLoader) loader;
      // Reports the loader's URI as a string to the fragment.
      homeFragment.onLoadFinished(cursorLoader.getUri().toString(), cursor);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader){
      final HomeFragment homeFragment = mHomeFragment.get();
      if (homeFragment == null){
        return;
      }

      final CursorLoader cursorLoader = (CursorLoader) loader;
      homeFragment.onLoaderReset(cursorLoader.getUri().toString());
    }
  }

}
