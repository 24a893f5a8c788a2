/*
 * Tests HomeFragment, which forwards broadcasts and loader results to its host activity through
 * HomeFragment.Callbacks. CallbacksActivity records every callback as a string. Items answers
 * queries with two rows, or one when a selection is given. The first test recreates the activity
 * and checks the order of events around it: a broadcast sent while the fragment has no activity
 * reaches the new activity, and nothing arrives after final destruction. The second test checks
 * that a reload with new query arguments restarts the loader.
 */
package com.galnevik.securevpn.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * ACTION is the broadcast action the fragment forwards; URI points at the Items provider
     * registered under "test.home".
     */
    private static final String ACTION = "Service Action", URI = "content://test.home/items";

    public static class CallbacksActivity extends Activity implements HomeFragment.Callbacks {
        /**
         * Callbacks are appended in arrival order, so list equality checks order as well as
         * content.
         */
        final List<String> events = new ArrayList<>();
        Cursor cursor;

        @Override public void onInit(String action, Bundle extras) { events.add("init " + action); }
        /**
         * Records the action together with its "v" extra, e.g. "Service Action 1".
         */
        @Override public void onReceive(String action, Bundle extras) { events.add(action + " " + extras.getInt("v")); }
        @Override public void onDone() { events.add("done"); }

        @Override
        public void onLoadFinished(String uri, Cursor cursor) {
            events.add("loaded " + uri);
            // Keeps the latest cursor so tests can wait on it and count its rows.
            this.cursor = cursor;
        }

        @Override public void onLoaderReset(String uri) { }
        @Override public void onSessionTimer(int remainingSeconds, boolean tick) { }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Only during recreation: sends v=2 after the old activity is gone and pumps the
            // looper, so the fragment gets the broadcast before the new activity exists.
            if (isChangingConfigurations()) {
                sendBroadcast(new Intent(ACTION).putExtra("v", 2));
                idle();
            }
        }
    }

    public static class Items extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {"name"});
            c.addRow(new Object[] {"a"});
            // A null selection gives rows "a" and "b". Any selection gives only "a", whatever the
            // arguments are.
            if (selection == null) c.addRow(new Object[] {"b"});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, pumping the main looper each round, and fails with "timed out" after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void broadcastsReachTheActivityAndQueueWhileDetached() {
        ActivityController<CallbacksActivity> controller = Robolectric.buildActivity(CallbacksActivity.class).setup();
        CallbacksActivity first = controller.get();
        // An intent with action "init" produces the event "init init".
        HomeFragment.newInstance(first.getFragmentManager(), new Intent("init"));
        idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION).putExtra("v", 1));
        idle();
        assertEquals(List.of("init init", ACTION + " 1"), first.events);

        controller.recreate();
        CallbacksActivity second = controller.get();
        assertNotSame(first, second);
        // The new activity gets only the v=2 broadcast, and the old one keeps its two events, so
        // the broadcast waited until an activity was attached again.
        assertEquals(List.of(ACTION + " 2"), second.events);
        assertEquals(2, first.events.size());

        // A full destroy delivers "done", and the v=3 broadcast sent afterwards is not recorded.
        controller.pause().stop().destroy();
        assertEquals("done", second.events.get(1));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION).putExtra("v", 3));
        idle();
        assertEquals(2, second.events.size());
    }

    @Test
    public void loadHandsTheCursorOnAndReloadRestarts() throws Exception {
        Robolectric.setupContentProvider(Items.class, "test.home");
        CallbacksActivity activity = Robolectric.buildActivity(CallbacksActivity.class).setup().get();
        HomeFragment fragment = HomeFragment.newInstance(activity.getFragmentManager(), new Intent("init"));
        idle();
        // A null selection makes the provider return two rows.
        fragment.load(URI, new String[] {"name"}, null, null, null);
        idleUntil(() -> activity.cursor != null);
        assertEquals("loaded " + URI, activity.events.get(1));
        assertEquals(2, activity.cursor.getCount());

        // New query arguments restart the loader: a third "loaded" event arrives and the cursor
        // has one row.
        fragment.load(URI, new String[] {"name"}, "name = ?", new String[] {"a"}, null);
        idleUntil(() -> activity.events.size() == 3);
        assertEquals(1, activity.cursor.getCount());
    }
}
