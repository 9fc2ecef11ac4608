package com.welnotor.huayangyeye.qihoo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

// The launcher, and in exitCallBack a stand-in for the game engine's native callback.
public class AndroidClass extends Activity
{
	/* 启动 intent 中更新包地址的键 */
	public static final String EXTRA_UPDATE_URL = "update_url";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(EXTRA_UPDATE_URL);
		new UpdateManager(this, url).execute();
	}

	public static void exitCallBack(boolean result)
	{
		Log.i("AndroidClass", "exitCallBack(" + result + ")");
	}
}
