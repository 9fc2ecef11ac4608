package com.welnotor.huayangyeye.qihoo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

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

	/*
	 * Stand-in for the game engine's native callback (the engine is the host
	 * and is not built here): it only logs the value it is handed.
	 */
	public static void exitCallBack(boolean result)
	{
		Log.i("AndroidClass", "exitCallBack(" + result + ")");
	}
}
