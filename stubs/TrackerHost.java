/*
 * Host stand-in for the tracking engine's README example: runs it under Robolectric, the Android
 * host, against the gateway that -Dhttp.proxyHost and -Dhttp.proxyPort point at (see
 * gateway/GatewayStub.java). Run: mvn -q test -Dtest=TrackerHost -Dsurefire.failIfNoSpecifiedTests=false
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */

import android.content.Context;

import com.ut.engine.EventTracker;
import com.ut.engine.TrackerContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerHost {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		TrackerContext tracker = new TrackerContext(context, "key", "secret");
		tracker.start();
		while (!tracker.isStarted()) {
			Thread.sleep(50);
		}
		EventTracker events = tracker.getExecProxy();
		events.enterPage("Home");
		Thread.sleep(1000);
		events.commitClickEvent("Home", "Buy", false);
		events.leavePage("Home");
		tracker.stop();
	}

}
