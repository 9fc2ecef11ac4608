/*
 * Robolectric tests of HttpClientHelper against a local HttpServer: get returns the body, or null
 * for a 404 or a stopped server; downloadFile writes the body into a directory that did not yet
 * exist, or returns false; post sends URL-encoded form fields and reports exactly once, through
 * onLoad on the main looper for a JSON answer or onError otherwise.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.qihoopay.insdk.interfaces.HttpCallback;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The server thread appends request bodies while the test thread reads them, hence a
	 * concurrent list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Object> results = new ArrayList<>();
	private final HttpClientHelper helper = new HttpClientHelper(RuntimeEnvironment.getApplication());
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path records its request body; /json answers a JSON object, /missing answers 404,
		// and any other path answers 200 with "hello".
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = (path.equals("/json") ? "{\"ok\":1}" : "hello").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void post(String path) throws Exception {
		ArrayList<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("name", "值 1"));
		int before = results.size();
		helper.post(base + path, params, new HttpCallback() {
			public void onLoad(JSONObject result) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				results.add(result);
			}

			public void onError(String message) {
				results.add("error");
			}
		});
		// Under Robolectric the main looper runs only when idled, so the loop idles it and sleeps
		// until a callback lands, giving up after 200 rounds of 50 ms.
		for (int i = 0; i < 200 && results.size() == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Exactly one callback per post: neither none nor both onLoad and onError.
		assertEquals(before + 1, results.size());
	}

	@Test
	public void getAndDownloadFile() throws Exception {
		assertEquals("hello", helper.get(base + "/ok"));
		assertNull(helper.get(base + "/missing"));
		File dir = new File(tmp.getRoot(), "a/b");
		assertTrue(helper.downloadFile(base + "/ok", dir.getPath(), "f.bin"));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "f.bin").toPath()), StandardCharsets.UTF_8));
		// Once stopped, connections fail, so get yields null and downloadFile false rather than
		// throwing.
		server.stop(0);
		assertNull(helper.get(base + "/ok"));
		assertFalse(helper.downloadFile(base + "/ok", dir.getPath(), "g.bin"));
	}

	@Test
	public void postSendsFieldsAndCallsBackOnMainThread() throws Exception {
		post("/json");
		// Non-ASCII characters are percent-encoded as UTF-8 and the space becomes '+'.
		assertEquals("name=%E5%80%BC+1", received.get(0));
		assertEquals(1, ((JSONObject) results.get(0)).getInt("ok"));
		post("/text");
		// /text answers "hello", which is not JSON, so the post ends in onError.
		assertEquals("error", results.get(1));
		server.stop(0);
		post("/json");
		assertEquals("error", results.get(2));
	}
}
