/*
 * End-to-end tests of the tracker's event API: each test starts a TrackerContext, fires page,
 * control, push, search, registration, download, trade or command calls, forces an upload and
 * checks the "||"-separated records the gateway received. Records are matched by event id and by
 * the field order page||event||arg1||arg2||arg3||kvs, where unset args read "-" and the kvs end
 * with the dep= the engine appends.
 */
package com.ut.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import gateway.GatewayStub;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PageTrackerTest extends EngineTestBase {

	private void enter(EventTracker events, String page) throws Exception {
		events.enterPage(page);
		// enterPage is handled asynchronously, so the helper waits until the page context names
		// "Page_" + page, then sleeps 5 ms so the later stay time is at least 5.
		waitFor(() -> ("Page_" + page).equals(tracker.getPageContext().getCurrentPageName()));
		Thread.sleep(5);
	}

	@Test
	public void pagesChainTheirReferrersAndStayTimes() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		enter(events, "Home");
		events.leavePage("Home");
		events.goBack();
		// Properties set for Detail appear as k=v ahead of dep= in Detail's 2001 records.
		tracker.getExecProxy().getDispatcher().setPageProperties("Detail", "k=v");
		events.enterPage("Detail");
		Thread.sleep(110);
		events.enterPage("Detail");
		events.forceUpload();
		// The first 2001 for Home has no referrer, so its three args are "-".
		assertTrue(awaitRecord("||2001||").contains("||Page_Home||2001||-||-||-||dep="));
		// Field 4 of a split record is arg1; for the 2002 leave record it holds the stay time in
		// ms.
		assertTrue(Long.parseLong(awaitRecord("||2002||").split("\\|\\|")[4]) >= 5);
		awaitRecord("||Page_Detail||2001||");
		// Both Detail entries carry Home as referrer page and the system back button as referrer
		// control, since goBack followed leaving Home.
		assertEquals(2, countRecords("||Page_Detail||2001||Page_Home||Page_Ut_Button_SystemBack||-||k=v,dep="));
		tracker.stop();
	}

	@Test
	public void leavingForAnotherAppGoesToTheBackgroundAndTheNextEnterReturns() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		enter(events, "Home");
		// Another package on top when Home is left is what sends the app to the background.
		setTopActivity("com.other.app");
		events.leavePage("Home");
		waitFor(tracker.getAppState()::isInBackground);
		assertEquals("IN_BACKGROUND", tracker.getStorageManager().getCommonStore().getString("APP_STATUS"));
		setTopActivity(RuntimeEnvironment.getApplication().getPackageName());
		events.enterPage("Home");
		events.forceUpload();
		assertTrue(awaitRecord("||1010||").contains("||Page_Home||1010||"));
		// Coming back gives Home a 2001 whose referrer is Page_Background, alongside its 1010 and
		// 1009 records.
		assertTrue(awaitRecord("||2001||Page_Background||").contains("||Page_Home||2001||"));
		assertTrue(awaitRecord("||1009||").contains("||Page_Home||1009||"));
		assertEquals("RUNNING", tracker.getStorageManager().getCommonStore().getString("APP_STATUS"));
		tracker.stop();
	}

	@Test
	public void controlEventsChainThePreviousControl() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		events.enterPage("Home");
		events.commitClickEvent("Home", "Buy", false);
		events.commitClickEvent("Home", "Pay", false, "k=v");
		events.commitLongClickEvent("Home", "Hold", false);
		events.commitItemSelectedEvent("Home", "List", 3, false);
		// A control named "-" yields no record, which the "Home--" check below confirms.
		events.commitClickEvent("Home", "-", false);
		events.forceUpload();
		// Each control's arg1 is "Page_<page>_<page>-<control>" and its arg2 the previous
		// control's arg1; the first click has "-".
		assertTrue(awaitRecord("Home-Buy||").contains("||Page_Home||2101||Page_Home_Home-Buy||-||-||dep="));
		assertTrue(awaitRecord("Home-Pay||").contains("||2101||Page_Home_Home-Pay||Page_Home_Home-Buy||-||k=v,dep="));
		assertTrue(awaitRecord("Home-Hold||").contains("||2103||Page_Home_Home-Hold||Page_Home_Home-Pay||"));
		// Item selection puts the selected index, 3, into arg3.
		assertTrue(awaitRecord("Home-List||").contains("||2102||Page_Home_Home-List||Page_Home_Home-Hold||3||"));
		assertFalse(gateway.records().toString().contains("Home--"));
		tracker.stop();
	}

	@Test
	public void pushSearchAndRegisterAreRecordedAndAnEmptyNameRefused() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		events.pushArrive("news");
		events.pushDisplay("news");
		events.pushView("news");
		events.searchKeyword("shoes", "all");
		// An empty registration name is refused, so only the signup 1007 record is expected.
		events.userRegister("");
		events.userRegister("signup");
		events.forceUpload();
		assertTrue(awaitRecord("||4002||").contains("||Page_UT||4002||news||"));
		awaitRecord("||4003||news||");
		assertTrue(awaitRecord("||1008||").contains("||Page_UT||1008||shoes||all||"));
		assertTrue(awaitRecord("||1007||").contains("||Page_UT||1007||signup||-||"));
		awaitRecord("||4004||news||");
		assertEquals(1, countRecords("||1007||"));
		tracker.stop();
	}

	@Test
	public void pageTrackerCallsReachTheUploads() throws Exception {
		tracker = start();
		// The 1002 record arrives with no event from the test, so start itself produces it.
		awaitRecord("||1002||");
		PageTracker pages = tracker.getExecProxy().getDispatcher();
		pages.setKey("key2", "secret");
		// The channel is cut at '@', so "market@123" shows up as ch=market in the packet's
		// session.
		pages.setChannel("market@123");
		pages.executeCommand(7);
		pages.trackDownload(new Date(), "game", "pack", 100, 20, true);
		pages.trackTrade(new Date(), "order1");
		tracker.getExecProxy().commitException(new IllegalStateException("boom"));
		pages.updateUTSIDToCookie("sid1");
		pages.updateUTCookie("utcookie", Collections.singletonMap("a", "b"));
		tracker.getExecProxy().forceUpload();
		GatewayStub.Packet packet = awaitPacket("||4008||");
		assertEquals("key2", packet.query.get("ak"));
		assertTrue(packet.session.contains(",ch=market,"));
		// The download's category and continue flag become kvs, with pack, 100 and 20 as the three
		// args.
		assertTrue(awaitRecord("||4008||").contains("||Page_UT||4008||pack||100||20||continue=true,category=game,"));
		assertTrue(awaitRecord("||8001||").contains("||Page_Trade||8001||order1||"));
		// A committed exception becomes event 1 with the exception's toString as arg1.
		assertTrue(awaitRecord("||1||java").contains("||Page_UT||1||java.lang.IllegalStateException: boom||"));
		String cookies = CookieManager.getInstance().getCookie(tracker.getConfig().getGatewayUrl());
		assertTrue(cookies.contains("utsid=sid1") && cookies.contains("utcookie=a%3Db"));

		pages.turnOffCrashReporter();
		// Turning off the crash reporter removes the tracker's crash handler as the default
		// uncaught-exception handler.
		assertNotSame(tracker.getCrashHandler(), Thread.getDefaultUncaughtExceptionHandler());
		tracker.stop();
	}

	@Test
	public void queueGivesUpAtTheFifthUnchangedRecoveryAndThenDropsEvents() throws Exception {
		tracker = start();
		EventTracker events = tracker.getExecProxy();
		// Four recoveries in a row still leave the queue working, so 19010 reaches the gateway.
		for (int i = 0; i < 4; i++) {
			events.recoverQueue();
		}
		events.commitEventWithCount("Home", 19010);
		events.forceUpload();
		awaitRecord("||19010||");
		// Five more recoveries with the queue unchanged make it give up, so the 19011 event is
		// dropped and never uploaded, even at stop.
		for (int i = 0; i < 5; i++) {
			events.recoverQueue();
		}
		events.commitEventWithCount("Home", 19011);
		events.getDispatcher().executeCommand(7);
		tracker.stop();
		assertFalse(gateway.records().toString().contains("||19011||"));
	}

}
