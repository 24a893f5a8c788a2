/*
 * Tests for AuthTask and key download against the local backend that Host runs. auth runs an
 * AuthTask on the thread pool, pumps until the shared listener has received something, and returns
 * the first value as a ServAnswer. A null value stands for a failed answer. The same results list
 * also collects the key download's boolean, so it is cleared before each call.
 */
package com.galnevik.securevpn;

import android.content.Context;
import android.os.AsyncTask;

import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.ServAnswer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import host.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final List<Object> results = new ArrayList<>();
	/**
	 * Every callback value, whatever its type, is appended to results.
	 */
	private final ServDataExchanger.OnAuthListener listener = results::add;

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private ServAnswer auth(String token, String baseUrl, int hash) {
		results.clear();
		// Runs off the main thread; the wait that follows pumps the host and the looper until the
		// listener fires.
		new AuthTask(app, token, baseUrl, "", hash, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Host.idleUntil(() -> !results.isEmpty());
		return (ServAnswer) results.get(0);
	}

	@Test
	public void unchangedAnswerKeepsOldHashAndBadAnswerGivesNull() {
		String base = MainActivity.getTunOpt(app);
		// An empty token and hash 0 create a new account and return the full answer of three
		// servers.
		ServAnswer first = auth("", base, 0);
		assertEquals(3, first.serversMap.size());
		assertEquals(0, first.serversMap.get("United States").num);
		// Sending back the answer's own hash gets an unchanged reply: the same hash and an empty
		// server map.
		ServAnswer same = auth(first.token, base, first.dataHash);
		assertEquals(first.dataHash, same.dataHash);
		assertTrue(same.serversMap.isEmpty());
		// Changing the account's upgrade dialog makes the data differ, so the same hash now gets a
		// full answer with upgrade mode 2.
		BackendServer.account(first.token).upgradeDialogId = 2;
		ServAnswer changed = auth(first.token, base, first.dataHash);
		assertEquals(2, changed.upgradeMode);
		assertEquals(first.token, changed.token);
		assertEquals(3, changed.serversMap.size());
		// An answer without the token and servers (gen-unioncode's error) fails; the kept token stays.
		assertNull(auth(first.token, base + "gen-unioncode?", 0));
		// A failed answer leaves the stored token untouched.
		assertEquals(first.token, app.getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", ""));
	}

	@Test
	public void firstBaseUrlFailingMovesToNextOne() {
		String[] urls = app.getResources().getStringArray(com.selvitro.vpn.R.array.base_urls);
		// Port 1 on localhost refuses the connection. The task moves on to the second base URL in
		// base_urls, stores it, and builds the flag URLs from it.
		ServAnswer answer = auth("", "https://localhost:1/app/", 0);
		assertEquals(urls[1], MainActivity.getTunOpt(app));
		assertEquals(3, answer.serversMap.size());
		assertTrue(answer.serversMap.get("United States").flagName.startsWith("https://127.0.0.1/app/images/icon_us_"));
	}

	@Test
	public void refusedKeyDownloadReportsFailureAndWritesNothing() {
		ServAnswer answer = auth("", MainActivity.getTunOpt(app), 0);
		results.clear();
		ServDataExchanger.downloadKeys(app, answer.serversMap.get("Germany").url, answer.token, results::add);
		Host.idleUntil(() -> !results.isEmpty());
		// The listener gets false for a refused download, and neither the config nor the zip file
		// is left behind.
		assertEquals(false, results.get(0));
		assertFalse(new File(app.getFilesDir(), "config-tls.ovpn").exists());
		assertFalse(new File(app.getCacheDir(), "keys.zip").exists());
	}
}
