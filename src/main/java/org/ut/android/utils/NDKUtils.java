package org.ut.android.utils;

/*
 * In the original SDK these two functions lived in a native (NDK) library. This class is a plain
 * Java version of them: no native library is loaded.
 */

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Deflater;

public class NDKUtils {

	/**
	 * 压缩数据：zlib format (java.util.zip.Deflater with its defaults) of data[offset, offset+length).
	 * @param key the caller's compression key. The Java version has no use for it; it is kept so
	 *            the call matches the native one.
	 * @return the compressed bytes
	 */
	public static byte[] Compress(byte[] data, int offset, int length, int key) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data, offset, length);
			deflater.finish();

			ByteArrayOutputStream out = new ByteArrayOutputStream(length / 2 + 64);
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * 计算签名：MD5 digest over the parts in the given order (ak, app platform, app version,
	 * platform, sdk version, device id, timestamp, "1.0", secret). The gateway recomputes it to
	 * check the upload URL. A null part counts as empty.
	 * @return the 16 digest bytes
	 */
	public static byte[] S(byte[]... parts) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}

		if (parts != null) {
			for (byte[] part : parts) {
				if (part != null) {
					md5.update(part);
				}
			}
		}
		return md5.digest();
	}

}
