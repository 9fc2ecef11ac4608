/*
 * Sends blocking HTTP GET and POST requests through a new Apache DefaultHttpClient built for each
 * call. The raw HttpResponse goes back for the caller to read, and IOExceptions pass through.
 */
package com.qihoopay.insdk.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils
{
	/**
	 * Each client gets a 5000 ms connect timeout and a 5000 ms socket read timeout, so a stalled
	 * server fails after about five seconds of silence.
	 */
	private static HttpClient createClient() {
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		return client;
	}

	public static HttpResponse get(Context context, String url) throws IOException {
		return createClient().execute(new HttpGet(url));
	}

	@SuppressWarnings("unchecked")
	public static HttpResponse post(Context context, String url, ArrayList params) throws IOException {
		HttpPost post = new HttpPost(url);
		// With null params the POST carries no body; otherwise the list is sent form-encoded in
		// UTF-8.
		if (params != null) {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		return createClient().execute(post);
	}
}
