/*
 * Runs the AndroidClass activity under Robolectric against a local HttpServer, passing the
 * download URL in the EXTRA_UPDATE_URL extra. The server sends 1.5 MiB of bytes for /game.apk, a
 * 404 for /missing.apk, and an empty 200 for any other path. start waits until a new dialog
 * appears and returns it. press clicks a button, then waits for the single exitCallBack(false) log
 * line. The tests check the dialog text for each server answer, the saved file, and the install
 * intent.
 */
package com.welnotor.huayangyeye.qihoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * 1536 × 1024 bytes is exactly 1.5 MiB, which the notice shows as "1.5M".
	 */
	private static final byte[] APK = new byte[1536 * 1024];
	private HttpServer server;
	private AndroidClass activity;

	@Before
	public void serve() throws Exception {
		Arrays.fill(APK, (byte) 7);
		// Port 0 lets the system pick a free port; start reads it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			int code = path.equals("/missing.apk") ? 404 : 200;
			byte[] body = path.equals("/game.apk") ? APK : new byte[0];
			// A length of -1 tells HttpExchange that there is no body; 0 would mean a chunked body
			// of unknown length.
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
	 * posted UI work runs. The final assert fails the test if the condition never held.
	 */
	private void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private AlertDialog start(String path) throws Exception {
		Intent intent = new Intent().putExtra(AndroidClass.EXTRA_UPDATE_URL,
				"http://127.0.0.1:" + server.getAddress().getPort() + path);
		// The previous latest dialog is recorded, so a dialog left over from an earlier start in
		// the same test is not mistaken for the new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity = Robolectric.buildActivity(AndroidClass.class, intent).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// Exactly one AndroidClass log line is expected, so each test presses an exit button only
		// once, even when it opens several dialogs.
		waitFor(() -> ShadowLog.getLogsForTag("AndroidClass").size() == 1);
		assertEquals("exitCallBack(false)", ShadowLog.getLogsForTag("AndroidClass").get(0).msg);
	}

	@Test
	public void noticeShowsSizeAndLaterExits() throws Exception {
		AlertDialog notice = start("/game.apk");
		assertEquals("游戏版本更新", shadowOf(notice).getTitle());
		assertEquals("文件大小:1.5M", shadowOf(notice).getMessage());
		assertEquals("以后再说", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		press(notice, DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void failuresShowReasonAndOkExits() throws Exception {
		AlertDialog empty = start("/empty.apk");
		assertEquals("更新失败", shadowOf(empty).getTitle());
		assertEquals("文件不存在", shadowOf(empty).getMessage());
		AlertDialog missing = start("/missing.apk");
		assertEquals("错误代码:404", shadowOf(missing).getMessage());
		// With the server stopped, the next download fails at the network level rather than with
		// an HTTP code.
		server.stop(0);
		AlertDialog unreachable = start("/game.apk");
		assertEquals("网络错误", shadowOf(unreachable).getMessage());
		press(unreachable, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void downloadSavesFileInstallsAndCancelExits() throws Exception {
		// The old file is deleted so that the byte comparison proves this download wrote it.
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "UpdateDemoRelease.apk");
		apk.delete();
		AlertDialog notice = start("/game.apk");
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
		AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The install intent is started only after the download has finished. The download dialog
		// stays open, and its negative button still exits.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getDataString());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals("取消", download.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		press(download, DialogInterface.BUTTON_NEGATIVE);
	}
}
