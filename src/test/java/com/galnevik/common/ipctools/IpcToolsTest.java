/*
 * Robolectric tests for RemoteService and RemoteObject from this package. Each test uses a Binder
 * registered with the shadow application for the component test.Svc. The first test records one
 * observer's callbacks through connect, a broadcast, a ResultReceiver message, a disconnect, a
 * reconnect and close. The second test constructs RemoteObject on a worker thread while the test
 * thread idles the main looper, and checks that the constructor blocks until transact has run. It
 * also checks how an exception thrown in transact ends the construction.
 */
package com.galnevik.common.ipctools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpcToolsTest {
    /**
     * The broadcast action given to the service's filter; observers receive its hashCode as the
     * message code for these broadcasts.
     */
    private static final String STATE = "svc.STATE";
    private Application app;
    private ComponentName cn;
    /**
     * The binder replies with twice the int it reads, so the 21 written in transact comes back as
     * 42.
     */
    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeInt(data.readInt() * 2);
            return true;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cn = new ComponentName(app, "test.Svc");
        // From here on, every bindService call for cn is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
    }

    /**
     * Connection callbacks and broadcasts reach their receivers only when the queued main-looper
     * work runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the thread ends or 10 s pass. It returns the first
     * RuntimeException thrown by main-looper work, which is how the test sees an exception thrown
     * in transact.
     */
    private static Throwable idleWhile(Thread t) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; t.isAlive() && System.currentTimeMillis() < end; t.join(20)) {
            try {
                idle();
            } catch (RuntimeException e) {
                return e;
            }
        }
        return null;
    }

    private Intent intent() {
        return new Intent().setComponent(cn);
    }

    @Test
    public void remoteServiceTellsObserversOfConnectMessagesDisconnectAndClose() {
        final List<String> events = new ArrayList<>();
        Intent intent = intent();
        // "rr" is the intent extra under which RemoteService puts its ResultReceiver; the test
        // later reads it back to send a message.
        RemoteService service = RemoteService.create(app).key("rr").filter(new IntentFilter(STATE)).connect(intent);
        service.registerObserver(new RemoteService.Observer() {
            @Override
            protected void onConnected(IBinder b) {
                events.add(b == binder ? "connected" : "wrong binder");
            }

            @Override
            protected void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            protected void onMessage(int code, Bundle extras) {
                events.add(code + ":" + extras.getInt("v"));
            }
        });
        // The connection is delivered only by this idle, so "connected" is the first event.
        idle();
        int state = STATE.hashCode();
        assertEquals(List.of("connected"), events);

        // A broadcast matching the filter reaches the observer as code STATE.hashCode() with the
        // intent's extras.
        app.sendBroadcast(new Intent(STATE).putExtra("v", 1));
        idle();
        Bundle result = new Bundle();
        result.putInt("v", 2);
        ((ResultReceiver) intent.getParcelableExtra("rr")).send(7, result);
        // The ResultReceiver message arrives with its own code, 7, after the broadcast.
        idle();
        assertEquals(List.of(state + ":1", "7:2"), events.subList(1, 3));

        // The connection registered by RemoteService is taken from the shadow so that the test can
        // fake the service dying and coming back.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(cn);
        idle();
        // After the disconnect, this broadcast is not delivered; the only new event is
        // "disconnected".
        app.sendBroadcast(new Intent(STATE).putExtra("v", 3));
        idle();
        assertEquals(List.of("disconnected"), events.subList(3, events.size()));

        // Reconnecting and then closing reports "connected" and then "disconnected". Close also
        // unbinds and unregisters the receiver, so the broadcast with v=4 adds nothing.
        connection.onServiceConnected(cn, binder);
        idle();
        service.close();
        idle();
        app.sendBroadcast(new Intent(STATE).putExtra("v", 4));
        idle();
        assertEquals(List.of("connected", "disconnected"), events.subList(4, events.size()));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(STATE)).isEmpty());
    }

    /**
     * Constructs an anonymous RemoteObject on a new thread. result[0] gets the binder's reply,
     * result[1] becomes 1 only if the constructor returns, and any throwable is stored in error.
     */
    private Thread construct(final Runnable inTransact, final int[] result, final AtomicReference<Throwable> error) {
        Thread t = new Thread(() -> {
            try {
                new RemoteObject(app, intent()) {
                    @Override
                    protected void transact(IBinder b) {
                        inTransact.run();
                        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                        // 21 is written so that the doubling binder gives back 42.
                        data.writeInt(21);
                        try {
                            b.transact(1, data, reply, 0);
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                        result[0] = reply.readInt();
                    }
                };
                result[1] = 1;
            } catch (Throwable e) {
                error.set(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void remoteObjectBlocksUntilTransactRanAndEndsInTransactsException() throws Exception {
        int[] result = new int[2];
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread t = construct(() -> { }, result, error);
        // For 300 ms nothing idles the looper, so the binding is never delivered and a correct
        // constructor is still blocked.
        t.join(300);
        assertTrue("constructor returned before the binding", t.isAlive());
        assertNull(idleWhile(t));
        assertNull(error.get());
        assertArrayEquals(new int[] {42, 1}, result);
        // One connection is unbound once construction finishes, so RemoteObject releases its
        // binding after transact.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        IllegalStateException boom = new IllegalStateException("boom");
        // Here transact throws. idleWhile catches the same exception from the main looper, and the
        // constructor then fails with "Transaction was cancelled" instead of the original
        // exception. It leaves result untouched and still unbinds, which makes two unbound
        // connections.
        Thread t2 = construct(() -> { throw boom; }, result = new int[2], error);
        assertSame(boom, idleWhile(t2));
        t2.join(5000);
        assertFalse(t2.isAlive());
        assertEquals("Transaction was cancelled", error.get().getMessage());
        assertArrayEquals(new int[2], result);
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
