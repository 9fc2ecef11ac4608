/*
 * Wraps HttpUtils calls for one Context: a blocking GET that returns the body text, a blocking
 * file download, and a POST that runs on a PostRequestThread. The POST stores its callback on this
 * object, and CallbackHandler reads it from here when the thread's result message arrives.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.content.Context;

import com.qihoopay.insdk.interfaces.HttpCallback;
import com.qihoopay.insdk.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class HttpClientHelper
{
	private final int modeGet;
	private final int modePost;
	HttpCallback callback;
	Context context;

	public HttpClientHelper(Context context)
	{
	  this.modeGet = 0;
	  this.modePost = 1;
	  this.context = context;
	}

	/**
	 * Joins the lines without separators, so line breaks in the body are lost. Returns null if
	 * reading fails, and closes the stream either way.
	 */
	private static String readStream(InputStream is) {
		BufferedReader buf = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuilder total = new StringBuilder();
		try {
			while ((line = buf.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return total.toString();
	}

	/**
	 * Only status 200 yields text. Any other code, or an error while reading the entity, gives
	 * null, so callers cannot tell the two apart.
	 */
	static String parseResponse(HttpResponse httpResponse) {
        int code = httpResponse.getStatusLine().getStatusCode();
        DebugLog.debug();
        if(code == HttpStatus.SC_OK){
        	try {
        		String response = readStream(httpResponse.getEntity().getContent());
				DebugLog.debug();
				return response;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return null;
	}

	public final String get(String url) {
		String result = null;
		try {
			result = parseResponse(HttpUtils.get(this.context, url));
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Creates the directory and file if they are missing and copies the body in 1 KB chunks.
	 * Returns true only once the copy loop ends, and false for a null response or an IOException,
	 * including SSL handshake failures.
	 */
	public final boolean downloadFile(String url, String dirPath,
			String fileName) {
		boolean downloaded = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResponse httpResponse = HttpUtils.get(this.context, url);
			if (httpResponse == null) {
				return downloaded;
			}
			is = httpResponse.getEntity().getContent();
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File localFile = new File(dirPath + File.separator + fileName);
			if (!localFile.exists()) {
				localFile.createNewFile();
			}
			fos = new FileOutputStream(localFile);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			downloaded = true;
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(fos);
			IoUtils.closeQuietly(is);
		}
		return downloaded;
	}

	/**
	 * Must be called on a thread with a Looper, because the handler built here binds to it. A
	 * later post replaces the callback for results that are still pending.
	 */
	public final void post(String url, ArrayList params, HttpCallback callback) {
		this.callback = callback;
		new PostRequestThread(this, url, params, new CallbackHandler(this)).start();
	}
}
