package org.ut.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.Inflater;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ut.codec.TextCodec;

import com.ut.module.data.RateLimiter;
import com.ut.module.validation.ArgValidator;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void packetBytes() throws Exception {
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, IntUtils.getBytes(0x01020304));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, ShortUtils.toBytes((short) -2));

		byte[] data = "xxhello hello hello".getBytes("UTF-8");
		Inflater inflater = new Inflater();
		inflater.setInput(NDKUtils.Compress(data, 2, data.length - 2, 27674));
		byte[] out = new byte[64];
		int n = inflater.inflate(out);
		assertTrue(inflater.finished());
		assertEquals("hello hello hello", new String(out, 0, n, "UTF-8"));

		assertArrayEquals(MessageDigest.getInstance("MD5").digest("akc1".getBytes("UTF-8")),
				NDKUtils.S("ak".getBytes("UTF-8"), "c".getBytes("UTF-8"), "1".getBytes("UTF-8")));
	}

	@Test
	public void textCodec() {
		byte[] data = { 0, -1, 90, 127, 3 };
		assertArrayEquals(data, TextCodec.decode(TextCodec.encode(data)));
		assertNull(TextCodec.decode("not base64!"));
		assertNull(TextCodec.decode("A"));
		assertNull(TextCodec.decode(null));
	}

	@Test
	public void argValidatorRefusals() {
		assertTrue(ArgValidator.isValidTrace("Page_A", 2001, null, "a", "b", "k=v", "depth=1"));
		assertFalse(ArgValidator.isValid("a\nb"));
		assertFalse(ArgValidator.isValidTrace("Page||A", 2001, null, null, null));
		assertFalse(ArgValidator.isValidTrace("Page_A", 2001, null, null, null, "k=v", "dep=1"));
		assertFalse(ArgValidator.isValidTrace("Page_A", 2001, null, null, null, "idx=2"));
	}

	@Test
	public void rateLimiterRefusesAboveRatio() {
		RateLimiter limiter = new RateLimiter(100D, 0.5D, 60000);
		limiter.add(50);
		assertFalse(limiter.isOverLimit());
		limiter.add(51);
		assertTrue(limiter.isOverLimit());
	}

	@Test
	public void topActivityFromRunningTasks() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertNull(ActivityUtils.getTopActivity(ctx));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("other.app", "other.app.Main");
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		assertEquals(task.topActivity, ActivityUtils.getTopActivity(ctx));
	}

}
