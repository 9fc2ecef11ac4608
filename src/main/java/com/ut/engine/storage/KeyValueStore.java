package com.ut.engine.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值存储：a SharedPreferences file named name + "_" + id. Puts and removes collect in one
 * pending Editor and are written by commit(); reads see only committed values.
 */
public class KeyValueStore {

	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	private boolean immediate = false;

	/**
	 * @param multiProcess opens the file with MODE_MULTI_PROCESS as well
	 * @param immediate commit() writes synchronously (Editor.commit) instead of Editor.apply
	 */
	@SuppressWarnings("deprecation")
	public KeyValueStore(Context context, String id, String name, boolean multiProcess, boolean immediate) {
		int mode = Context.MODE_PRIVATE;
		if (multiProcess) {
			mode |= Context.MODE_MULTI_PROCESS;
		}

		this.prefs = context.getSharedPreferences(name + "_" + id, mode);
		// The editor is reused: each commit clears its pending changes.
		this.editor = this.prefs.edit();
		this.immediate = immediate;
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0L);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void remove(String key) {
		editor.remove(key);
	}

	/**
	 * 写入所有未提交的修改
	 */
	public void commit() {
		if (immediate) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

}
