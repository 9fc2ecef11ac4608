/*
 * Base for engine tests: before each test it starts a GatewayStub and points the JVM's
 * http.proxyHost and http.proxyPort at its port, so the engine's HTTP uploads reach it; after each
 * test it stops the stub and clears both properties. Subclasses start a TrackerContext, then poll
 * the packets and records the stub collected, each wait failing the test after 200 tries of 50 ms.
 */
package com.ut.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import gateway.GatewayStub;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the engine as its users do, against the gateway stand-in reached through the JVM's proxy
 * setting, and reads back what the gateway received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

	protected GatewayStub gateway;
	protected TrackerContext tracker;

	@Before
	public void startGateway() throws Exception {
		gateway = startGateway(null);
	}

	/**
	 * Each call repoints the proxy properties at the new stub, so the most recently started stub
	 * receives the traffic.
	 */
	protected GatewayStub startGateway(String uploadTarget) throws Exception {
		GatewayStub stub = new GatewayStub(0, "secret", uploadTarget);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
		return stub;
	}

	@After
	public void stopGateway() {
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Returns only after isStarted reports true, so tests send events to a fully started tracker.
	 */
	protected TrackerContext start() throws Exception {
		TrackerContext context = new TrackerContext(RuntimeEnvironment.getApplication(), "key", "secret");
		context.start();
		waitFor(context::isStarted);
		return context;
	}

	/** The first packet that has a record containing part. */
	protected GatewayStub.Packet awaitPacket(final String part) throws Exception {
		final GatewayStub.Packet[] found = new GatewayStub.Packet[1];
		waitFor(() -> {
			// The stub itself is the lock held while walking its packet list.
			synchronized (gateway) {
				for (GatewayStub.Packet packet : gateway.packets) {
					for (String record : packet.records) {
						if (record.contains(part)) {
							found[0] = packet;
							return true;
						}
					}
				}
			}
			return false;
		});
		return found[0];
	}

	protected String awaitRecord(String part) throws Exception {
		for (String record : awaitPacket(part).records) {
			if (record.contains(part)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Counts without waiting, so callers first await at least one matching record.
	 */
	protected int countRecords(String part) {
		int count = 0;
		for (String record : gateway.records()) {
			count += record.contains(part) ? 1 : 0;
		}
		return count;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// About 10 s in all (200 × 50 ms) before the test fails.
		fail("timed out");
	}

	/** The activity on top of the task, as ActivityUtils reads it. */
	protected static void setTopActivity(String packageName) {
		// The shadow ActivityManager then returns this single task from getRunningTasks, so
		// getTopActivity sees packageName + ".Main" on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

}
