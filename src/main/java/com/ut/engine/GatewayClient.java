/*
 * Builds signed request URLs for the tracker gateway from the app, device, config and account data
 * in the tracker context. getUploadUrl and getCheckUrl both go through buildRequestUrl, which
 * gathers the parameters, gets a signature from signParams and formats everything into a query
 * string. signParams first tries a security class loaded by reflection, keyed on the timestamp
 * alone. If that gives no result, it falls back to computeSignature, which hex-encodes the bytes
 * that a native helper returns over all parameters plus the secret. The constructor keeps
 * references to app info, device info and config, so the context must hold them before
 * construction.
 */
package com.ut.engine;

import android.content.ContextWrapper;

import com.ut.core.BaseTracker;
import com.ut.device.DeviceInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.ut.android.utils.ByteCodec;
import org.ut.android.utils.NDKUtils;
import org.ut.codec.TextCodec;
import org.ut.lib.codec.binary.util.StringBytes;

public class GatewayClient extends BaseTracker {
	private AppInfo appInfo = null;
	private DeviceInfo deviceInfo = null;
	private TrackerConfig utConfig = null;
	private String userId = null;

	public GatewayClient(TrackerContext trackerCxt) {
		super(trackerCxt);
		this.appInfo = trackerCxt.getAppInfo();
		this.deviceInfo = trackerCxt.getDeviceInfo();
		this.utConfig = trackerCxt.getConfig();
	}

	/**
	 * Uses the gateway URL from the config; if building from it throws, it retries once with a
	 * fixed default gateway, so only a failure of that second build reaches the caller.
	 */
	public String getUploadUrl() throws Exception {
		String requestUrl = null;
		try {
			requestUrl = buildRequestUrl(trackerContext.getConfig().getGatewayUrl());
		} catch (Exception ex) {
			requestUrl = buildRequestUrl("http://tracker.example/rest/ur");
		}

		return requestUrl;
	}

	public String getCheckUrl() throws Exception {
		return buildRequestUrl("http://tracker.example/rest/gc");
	}

	/**
	 * The timestamp is taken once here and used both for the signature and for the t parameter, so
	 * the signature matches the URL it is sent in; the literal "1.0" is likewise signed as access
	 * and sent as v.
	 */
	private String buildRequestUrl(String gatewayUrl) throws Exception {
		String ak = appInfo.getAppKey();
		String appPlatform = appInfo.getAppPlatform();
		String appVersion = deviceInfo.getAppVersion();
		String secret = appInfo.getSecret();
		String platform = deviceInfo.getPlatform();
		String sdkVersion = utConfig.getProtocolVersion();
		String deviceId = deviceInfo.getDeviceId();
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String accessToken = "-";
		String deviceToken = "";

		String sign = signParams(ak, appPlatform, appVersion, platform,
				sdkVersion, deviceId, timeStamp,"1.0", secret);

		// The field is only overwritten when an account exists, so a user id set by an earlier
		// call stays in use otherwise.
		if(trackerContext.getAccount() != null) {
			userId = trackerContext.getAccount().getUserId();
		}
		// A null, empty or "-" user id leaves accessToken as "-"; otherwise the UTF-8 bytes pass
		// through ByteCodec and then TextCodec, and a null result becomes an empty string.
		if(userId != null && userId.length() != 0 && !userId.equals("-")) {
			accessToken = TextCodec.encode(ByteCodec.encode(userId
					.getBytes("UTF-8")));
			if (accessToken == null) {
				accessToken = "";
			}
		}

		// Parameter order matters to the receiver: s carries the signature, d the device id, u the
		// empty device token and dd the access token; sdkVersion, platform and timeStamp are
		// inserted without URL encoding.
		String requestUrl = String
				.format("%s?ak=%s&av=%s&c=%s&v=%s&s=%s&d=%s&sv=%s&p=%s&t=%s&u=%s&dd=%s",
						gatewayUrl, urlEncode(ak), urlEncode(appVersion),
						urlEncode(appPlatform), urlEncode("1.0"), urlEncode(sign),
						urlEncode(deviceId), sdkVersion, platform, timeStamp,
						deviceToken, URLEncoder.encode(accessToken, "UTF-8"));
		return requestUrl;
	}

	private String urlEncode(String str) {
		return URLEncoder.encode(str);
	}

	private String signParams(String ak, String appPlatform, String appVersion,
			String platform, String sdkVersion, String deviceId,
			String timeStamp, String access, String secret) throws Exception {
		String result = getNativeSignature(timeStamp);

		if (result == null) {
			result = computeSignature(ak, appPlatform, appVersion, platform,
					sdkVersion, deviceId, timeStamp, access, secret);
		}

		return result;
	}

	/**
	 * Parameters are converted to UTF-8 in a fixed order with the secret last, and each returned
	 * byte becomes two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff", since %02x
	 * treats a negative byte as unsigned.
	 */
	private String computeSignature(String ak, String appPlatform,
			String appVersion, String platform, String sdkVersion,
			String deviceId, String timeStamp, String access, String secret)
			throws Exception {
		byte[] bytes = NDKUtils.S(StringBytes.getBytes(ak, "UTF-8"),
				StringBytes.getBytes(appPlatform, "UTF-8"), StringBytes.getBytes(appVersion, "UTF-8"),
				StringBytes.getBytes(platform, "UTF-8"), StringBytes.getBytes(sdkVersion, "UTF-8"),
				StringBytes.getBytes(deviceId, "UTF-8"), StringBytes.getBytes(timeStamp, "UTF-8"),
				StringBytes.getBytes(access, "UTF-8"), StringBytes.getBytes(secret,
						"UTF-8"));

		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	/**
	 * Any failure (missing class, method or constructor, or an exception from the call) is caught
	 * as Throwable and yields null, as does a non-String result, which makes signParams use
	 * computeSignature instead.
	 */
	private String getNativeSignature(String timeStamp) {
		Object result = null;
		try {
			Class<?> c = Class.forName("com.taobao.securityjni.SecurityCheck");
			Method getSignMethod = c.getMethod("getCheckSignature", String.class);
			Constructor<?> constructor = c.getConstructor(ContextWrapper.class);
			Object securityCheck = constructor.newInstance(trackerContext.getContext());
			result = getSignMethod.invoke(securityCheck, timeStamp);
			Logger.verbose(1,"getSignPublic", "t:" + timeStamp + ", sign:" + result);

		} catch (Throwable e) {
			result = null;
		}

		if (result != null && result instanceof String) {
			return (String) result;
		} else {
			return null;
		}

	}

}
