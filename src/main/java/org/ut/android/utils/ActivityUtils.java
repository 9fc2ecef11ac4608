package org.ut.android.utils;

import java.util.List;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public class ActivityUtils {

	/**
	 * 获取栈顶Activity: the topActivity of the first task of getRunningTasks(1). Since Android 5
	 * the system lists only the caller's own tasks (and sometimes home).
	 * @return the component, or null when there is no task
	 */
	@SuppressWarnings("deprecation")
	public static ComponentName getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0) != null) {
			return tasks.get(0).topActivity;
		}
		return null;
	}

}
