/*
 * Runs TrackerContext end to end against a GatewayStub, using the tracker and gateway fields and
 * helpers inherited from EngineTestBase. Each test drives events through the EventTracker from
 * getExecProxy, then reads back the decoded packets and records that reached the gateway. Several
 * tests span stop and start cycles, or replace the gateway in the middle of a test. They inspect
 * the common and global KeyValueStores to show which counters, timestamps and buffered snapshots
 * survive a restart.
 */
package com.ut.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ut.Config;
import com.ut.engine.storage.KeyValueStore;

import gateway.GatewayStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.ut.android.library.connection.ConnectionChangeReceiver;

public class TrackerContextTest extends EngineTestBase {

	@Test
	public void startReports1002ThenRestartReports1003AndContinuesTheSequencesAndWhatStopCouldNotSend() throws Exception {
		tracker = start();
		assertTrue(awaitRecord("||1002||").contains("||Page_UTInit||1002||Foreground||STOPPED||-||dsc=0"));
		tracker.stop();
		KeyValueStore store = tracker.getStorageManager().getCommonStore();
		// RPSeq and R_IDX are saved after a normal stop. The packet built during the outage must
		// later carry them: its sequence equals rpSeq, and its first record has idx=recordIndex.
		int rpSeq = store.getInt("RPSeq");
		long recordIndex = store.getLong("R_IDX");
		assertTrue(rpSeq > 0 && recordIndex > 0);

		// Stopped with the gateway unreachable: the next start sends its packets first, once.
		gateway.stop();
		tracker = start();
		tracker.getExecProxy().commitEventWithCount("Home", 19012);
		tracker.stop();
		gateway = startGateway(null);
		tracker = start();
		// The held-back packet goes out before anything from this start, so once a dsc=2 record
		// has arrived, packets.get(0) is the packet from the outage.
		awaitRecord("dsc=2,");
		GatewayStub.Packet packet = gateway.packets.get(0);
		assertTrue(packet.records.get(0).contains("||1003||") && packet.records.get(0).contains("dsc=1,dep=0,idx=" + recordIndex));
		assertEquals(rpSeq, packet.seq);
		assertEquals(1, countRecords("||19012||"));
		// A single dsc=1 record shows that the held-back packet was not sent twice.
		assertEquals(1, countRecords("dsc=1,"));
		tracker.stop();
	}

	@Test
	public void eventsAreCheckedAndReachTheGatewayWithTheSessionData() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		events.commitEventWithValuesAndTags("Home", 19001, "a||b", null, null);
		events.commitEventWithValuesAndTags("Home", 19002, "a", "b", "c", "k=v");
		events.commitEventWithValuesAndTags("Home", 19002, "a", "b", "c", "k=v");
		events.updateGPSInfo("Home", -1, 2);
		events.enterPage("");
		events.forceUpload();
		GatewayStub.Packet packet = awaitPacket("||19002||");
		// The page is committed as "Home" but arrives as "Page_Home", followed by the values and
		// tags in order and then a dep= field.
		assertTrue(packet.records.toString().contains("||Page_Home||19002||a||b||c||k=v,dep="));
		assertTrue(packet.session.startsWith("sid="));
		assertTrue(packet.session.contains(",did=" + tracker.getDeviceInfo().getDeviceId() + ",ak=key,"));
		assertEquals(1, countRecords("||19002||"));
		assertFalse(gateway.records().toString().contains("||19001||"));
		assertFalse(gateway.records().toString().contains("||1005||"));
		assertFalse(gateway.records().toString().contains("||2001||"));
		tracker.stop();
	}

	@Test
	public void serverTimeComesFromTheGatewayThenTheStoreThenTheLocalClock() throws Exception {
		tracker = start();
		// The global store is opened directly, so the test can read and plant LastTimestamp and
		// Mistiming behind the tracker's back.
		KeyValueStore global = new KeyValueStore(RuntimeEnvironment.getApplication(), Config.GLOBAL_STORE_ID, "UTGlobal", false, false);
		long stored = global.getLong("LastTimestamp");
		assertTrue(tracker.getConfig().isEnabled() && stored > 0);
		tracker.stop();

		gateway.stop();
		// With the gateway down there is no server clock, so the offset must come from the stored
		// Mistiming of 60000 ms, within a tolerance of 1000 ms.
		global.putLong("Mistiming", 60000);
		global.commit();
		tracker = start();
		assertEquals(60000, tracker.getConfig().getTimeOffset(), 1000);
		assertEquals(stored, global.getLong("LastTimestamp"));
		tracker.stop();

		// Once the stored timestamp is cleared, the only clock left is the local one: the offset
		// falls to about 0, and tracking stays enabled.
		global.putLong("LastTimestamp", 0);
		global.commit();
		tracker = start();
		assertEquals(0, tracker.getConfig().getTimeOffset(), 1000);
		assertTrue(tracker.getConfig().isEnabled());
		assertEquals(0, global.getLong("LastTimestamp"));
		tracker.stop();
	}

	@Test
	public void uploadTargetFromTheGatewaySwitchesTheUploads() throws Exception {
		gateway.stop();
		// This gateway answers the check URL with a B01N4 upload target. Uploads must then use its
		// path, /rest/ur2, and ordinary events go out on channel 5.
		gateway = startGateway("http://switched.example/rest/ur2");
		tracker = start();
		assertEquals("/rest/ur2", awaitPacket("||1002||").path);
		tracker.getExecProxy().commitEventWithCount("Home", 19008);
		assertEquals(5, awaitPacket("||19008||").channel);
		tracker.stop();
	}

	@Test
	public void connectionChangeSetsTheAccount() throws Exception {
		tracker = start();
		awaitRecord("||1002||");
		// The broadcast is limited to the app's own package, and the main looper is idled so the
		// receiver runs before the account is read. The empty nick is stored as "Unknown".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectionChangeReceiver.ACTION)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(ConnectionChangeReceiver.EXTRA_USER_ID, "u1").putExtra(ConnectionChangeReceiver.EXTRA_USER_NICK, ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("u1", tracker.getAccount().getUserId());
		assertEquals("Unknown", tracker.getAccount().getUserNick());
		tracker.getExecProxy().commitEventWithCount("Home", 19003);
		tracker.getExecProxy().forceUpload();
		// The dd query value from the first upload must be something other than "-". It must also
		// match the packet sent around stop, which also carries uid and nick in its session data.
		String token = awaitPacket("||19003||").query.get("dd");
		tracker.getExecProxy().commitEventWithCount("Home", 19013);
		tracker.stop();
		GatewayStub.Packet later = awaitPacket("||19013||");
		assertTrue(later.session.contains(",uid=u1,nick=Unknown,"));
		assertFalse(token.equals("-"));
		assertEquals(token, later.query.get("dd"));
	}

	@Test
	public void trafficIsReportedAs4007() throws Exception {
		tracker = start();
		tracker.getUploader().reportTraffic("Home");
		tracker.stop();
		// Under Robolectric the traffic counters are all 0, so the 4007 record shows zeros. It is
		// awaited only after stop.
		assertTrue(awaitRecord("||4007||").contains("||Page_Home||4007||0||0||0||mobile_rx=0,mobile_tx=0,wifi_rx=0,wifi_tx=0,"));
	}

	@Test
	public void startThenReturnToTheForegroundFlushesUrgently() throws Exception {
		tracker = start();
		awaitRecord("||1002||");
		EventTracker events = tracker.getExecProxy();
		events.enterPage("Home");
		// Making another package the top activity, then leaving the page, moves the app state to
		// the background. Making its own package the top activity again and entering a page must
		// produce a 1009 record on channel 9.
		setTopActivity("com.other.app");
		events.leavePage("Home");
		waitFor(tracker.getAppState()::isInBackground);
		setTopActivity(RuntimeEnvironment.getApplication().getPackageName());
		events.enterPage("Home");
		assertEquals(9, awaitPacket("||1009||").channel);
		tracker.stop();
	}

	@Test
	public void crashOfTheDispatchThreadRestartsTheQueue() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		Throwable[] caught = new Throwable[1];
		// The listener captures the Throwable from the dispatch thread. The click with a null
		// control name is expected to raise a NullPointerException there.
		events.getDispatcher().setOnCrashCaughtListener((thread, throwable) -> caught[0] = throwable);
		events.enterPage("Home");
		events.commitClickEvent("Home", null, false);
		events.commitEventWithCount("Home", 19004);
		events.forceUpload();
		awaitRecord("||19004||");
		// 19004, committed after the crash, still arrives, which shows the queue restarted. The
		// crash itself is reported as record 1 on Page_UT, with the exception class name in the
		// record.
		assertTrue(awaitRecord("||1||java.lang.NullPointerException").contains("||Page_UT||1||"));
		assertTrue(caught[0] instanceof NullPointerException);
		tracker.stop();
	}

	@Test
	public void bufferFlushesOverItsLimitAndItsSnapshotIsResentOnceAfterARestart() throws Exception {
		tracker = start();
		awaitRecord("||1002||");
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			big.append('x');
		}
		// Eight values of 1001 characters each, about 8 KB in all, are over the buffer limit, so
		// they flush on channel 5 without forceUpload.
		for (int i = 0; i < 8; i++) {
			tracker.getExecProxy().commitEventWithValue("Home", 19005, big.toString() + i);
		}
		assertEquals(5, awaitPacket("||19005||").channel);

		// Just over ten seconds pass before 19006 is committed; the test then waits until a
		// TSBuffer snapshot appears in the common store.
		Thread.sleep(10100);
		tracker.getExecProxy().commitEventWithCount("Home", 19006);
		final KeyValueStore store = tracker.getStorageManager().getCommonStore();
		waitFor(() -> store.getString("TSBuffer") != null);

		// The process ends without stop: the next start sends the snapshot on channel 3, once.
		TrackerContext ended = tracker;
		tracker = start();
		tracker.getExecProxy().commitEventWithCount("Home", 19007);
		tracker.getExecProxy().forceUpload();
		assertEquals(3, awaitPacket("||19006||").channel);
		awaitRecord("||19007||");
		assertEquals(1, countRecords("||19006||"));
		tracker.stop();
		// The first tracker was never stopped, so its crash handler is turned off only after the
		// new tracker has finished.
		ended.getCrashHandler().turnOff();
	}

}
