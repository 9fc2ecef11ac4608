package com.ut.module.data;

import com.ut.engine.Logger;
import com.ut.engine.TrackerContext;
import com.ut.engine.storage.KeyValueStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ut.android.utils.StringUtils;

/**
 * Keeps the packets dispatched by the buffer, with their channel, until the gateway has taken
 * them. What it has not taken when the engine stops waits in the common store for the next start.
 */
public class DataCollector {

	private static final String STORE_KEY = "UnsentPackets";

	private TrackerContext tracker = null;
	private List<String[]> packets = new ArrayList<String[]>();
	private Object uploadLock = new Object();

	public DataCollector(TrackerContext tracker) {
		this.tracker = tracker;

		// The packets kept by the last stop() go first, once: the next stop() keeps what is left.
		KeyValueStore store = tracker.getStorageManager().getCommonStore();
		String kept = (null == store) ? null : store.getString(STORE_KEY);
		if (!StringUtils.isEmpty(kept)) {
			for (String packet : kept.split(";")) {
				String[] parts = packet.split(",", 2);
				dispatch(Integer.parseInt(parts[0]), parts[1]);
			}
			store.remove(STORE_KEY);
			store.commit();
		}
	}

	/**
	 * Keeps the packets the gateway has not taken in the common store, as "channel,packet" joined by
	 * ";" (Base64 text holds neither).
	 */
	public synchronized void save() {
		KeyValueStore store = tracker.getStorageManager().getCommonStore();
		if (null != store && !packets.isEmpty()) {
			StringBuilder kept = new StringBuilder();
			for (String[] packet : packets) {
				kept.append(kept.length() > 0 ? ";" : "").append(packet[0]).append(',').append(packet[1]);
			}
			store.putString(STORE_KEY, kept.toString());
			store.commit();
		}
	}

	public synchronized void dispatch(int channel, String packet) {
		packets.add(new String[] { String.valueOf(channel), packet });
	}

	/**
	 * Sends each kept packet to the signed upload URL, in order; a packet the gateway does not take
	 * stays for the next upload, and so do the ones after it.
	 */
	public void upload() {
		synchronized (uploadLock) {
			List<String[]> pending;
			synchronized (this) {
				pending = new ArrayList<String[]>(packets);
			}
			for (String[] packet : pending) {
				String answer = null;
				try {
					answer = request(tracker.getGatewayClient().getUploadUrl() + "&ch=" + packet[0], packet[1]);
				} catch (Exception e) {
					Logger.error(1, "Upload", e.toString());
				}
				if (answer == null) {
					break;
				}
				synchronized (this) {
					packets.remove(packet);
				}
			}
		}
	}

	/**
	 * GETs the URL, or POSTs the body as text when there is one; the answer's text for a 200, else
	 * null.
	 */
	public static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				text.write(buffer, 0, len);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (Exception e) {
			Logger.error(1, "Request", url + " " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
