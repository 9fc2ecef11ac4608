/*
 * Stand-in for the tracking gateway, a server that can't be had here. It answers the check URL
 * (/rest/gc) with its own clock for B01N1 and, when given one, an upload target for B01N4; it
 * takes uploads on any other path, checks their signature against the app secret, decodes each
 * packet (Base64, header, zlib, session data, length-prefixed records), prints its records and
 * keeps them to be read back.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=gateway.GatewayStub
 *      -Dgateway.port=PORT [-Dgateway.secret=SECRET] [-Dgateway.target=UPLOAD_TARGET]
 * and point the engine's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

public class GatewayStub {

	/** One upload: its path, channel, sequence number, session data and records. */
	public static class Packet {
		public String path;
		public Map<String, String> query;
		public int channel;
		public int seq;
		public String session;
		public List<String> records = new ArrayList<String>();
	}

	public final List<Packet> packets = new ArrayList<Packet>();
	private final String secret;
	private final String uploadTarget;
	private final HttpServer server;

	public GatewayStub(int port, String secret, String uploadTarget) throws Exception {
		this.secret = secret;
		this.uploadTarget = uploadTarget;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every record received so far, in order. */
	public synchronized List<String> records() {
		List<String> all = new ArrayList<String>();
		for (Packet packet : packets) {
			all.addAll(packet.records);
		}
		return all;
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			int status = 200;
			String answer = "ok";
			if (!signature(query).equals(query.get("s"))) {
				status = 403;
				answer = "bad signature";
			} else if (path.endsWith("/gc")) {
				answer = "{\"B01N1\":\"" + System.currentTimeMillis() + "\""
						+ (uploadTarget == null ? "" : ",\"B01N4\":\"{\\\"content\\\":\\\"" + uploadTarget + "\\\"}\"") + "}";
			} else {
				Packet packet = decode(new String(body, StandardCharsets.UTF_8));
				packet.path = path;
				packet.query = query;
				packet.channel = Integer.parseInt(query.get("ch"));
				System.out.println("packet " + packet.seq + " on " + path + " channel " + packet.channel + " ak=" + query.get("ak"));
				System.out.println("  session " + packet.session);
				for (String record : packet.records) {
					System.out.println("  record " + record);
				}
				synchronized (this) {
					packets.add(packet);
				}
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static Map<String, String> parseQuery(String raw) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int index = pair.indexOf('=');
			query.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
		}
		return query;
	}

	/** MD5, in hex, over ak, c, av, p, sv, d, t, v and the secret. */
	private String signature(Map<String, String> query) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (String key : new String[] { "ak", "c", "av", "p", "sv", "d", "t", "v" }) {
			md5.update(query.get(key).getBytes(StandardCharsets.UTF_8));
		}
		md5.update(secret.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Header: seq (4), compressed length (2), length (2), record count (2), 12 zero bytes. */
	static Packet decode(String text) throws Exception {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(text)));
		Packet packet = new Packet();
		packet.seq = in.readInt();
		byte[] compressed = new byte[in.readShort()];
		int length = in.readShort();
		in.skipBytes(14);
		in.readFully(compressed);
		Inflater inflater = new Inflater();
		inflater.setInput(compressed);
		byte[] data = new byte[length];
		inflater.inflate(data);
		DataInputStream content = new DataInputStream(new java.io.ByteArrayInputStream(data));
		packet.session = readString(content);
		while (content.available() > 0) {
			packet.records.add(readString(content));
		}
		return packet;
	}

	private static String readString(DataInputStream in) throws Exception {
		byte[] bytes = new byte[in.readShort()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		GatewayStub stub = new GatewayStub(Integer.getInteger("gateway.port", 8091), System.getProperty("gateway.secret", "secret"),
				System.getProperty("gateway.target"));
		System.out.println("gateway stand-in on 127.0.0.1:" + stub.getPort());
	}

}
