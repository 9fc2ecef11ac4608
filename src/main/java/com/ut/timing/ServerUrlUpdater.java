/*
 * Listens for one business code and turns its JSON payload into the config's upload target. A
 * non-empty "content" field becomes the target and sets the refresh flag, while a failure for the
 * code clears the flag and restores a fixed default target.
 */
package com.ut.timing;

import com.ut.engine.TrackerConfig;
import com.ut.engine.TrackerContext;
import com.ut.module.biz.BizModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ut.android.utils.StringUtils;

public class ServerUrlUpdater extends BizModule {

	private static List<String> codes = new ArrayList<String>() {
		{
			add("B01N4");
		}
	};

	private TrackerConfig config = null;

	public ServerUrlUpdater(TrackerContext context) {
		super(context);
		this.config = context.getConfig();
	}

	public static ServerUrlUpdater create(TrackerContext context) {
		if (null != context) {
			return new ServerUrlUpdater(context);
		}

		return null;
	}

	@Override
	public List<String> getBizCodes() {
		return codes;
	}

	@Override
	public void onBizMessage(String code, String message) {
		// A payload that is not JSON or has no "content" only prints a stack trace and leaves the
		// config unchanged.
		JSONObject json = null;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (null != json) {
			String content = null;
			try {
				content = json.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!StringUtils.isEmpty(content)) {
				this.config.setNeedsRefresh(true);
				this.config.setUploadTarget(content);
			}
		}
	}

	@Override
	public void onBizFailure(String code) {
		this.config.setNeedsRefresh(false);
		this.config.setUploadTarget("https://collector.example/rest/ur");
	}

}
