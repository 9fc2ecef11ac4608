package com.ut.module.data;

import com.ut.engine.Logger;
import com.ut.engine.TrackerContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the packets dispatched by the buffer, with their channel, until the gateway has taken
 * them.
 */
public class DataCollector {

	private TrackerContext tracker = null;
	private List<String[]> packets = new ArrayList<String[]>();
	private Object uploadLock = new Object();

	public DataCollector(TrackerContext tracker) {
		this.tracker = tracker;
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
