package com.ut.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Page keys and their names, the current and last page, stay time, lifetime and foreground time
 * (all in milliseconds), the last control and the properties kept per page.
 */
public class PageContext {

	private UserAccount account = null;
	private Map<String, String> pageNames = new HashMap<String, String>();
	private Map<String, Long> initTimes = new HashMap<String, Long>();
	private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
	private String currentPageKey = null;
	private String currentPageName = null;
	private boolean currentPageLeft = false;
	private long enterTime = 0;
	private long stayTime = 0;
	private long foregroundStart = 0;
	private String lastPageKey = "";
	private String lastReferrer = null;
	private String lastControl = null;

	public PageContext(UserAccount account) {
		this.account = account;
	}

	/**
	 * The nick, and the user id when it is given first in args.
	 */
	public void updateUserAccount(String userNick, String... args) {
		account.setUserNick(userNick);
		if (args != null && args.length > 0) {
			account.setUserId(args[0]);
		}
	}

	public synchronized void initPage(String pageKey, String pageName) {
		pageNames.put(pageKey, pageName);
		initTimes.put(pageKey, System.currentTimeMillis());
	}

	/**
	 * A page other than the last one takes the current page as its referrer; the last page keeps
	 * its own.
	 */
	public synchronized void enterPage(String pageKey, String pageName) {
		long now = System.currentTimeMillis();
		if (!pageKey.equals(lastPageKey)) {
			lastReferrer = currentPageName;
			lastPageKey = pageKey;
		}
		pageNames.put(pageKey, pageName);
		currentPageKey = pageKey;
		currentPageName = pageName;
		currentPageLeft = false;
		enterTime = now;
		if (foregroundStart == 0) {
			foregroundStart = now;
		}
	}

	/**
	 * Leaves the current page once; the stay time is then the time since it was entered.
	 */
	public synchronized boolean leavePage(String pageKey) {
		if (pageKey.equals(currentPageKey) && !currentPageLeft) {
			stayTime = System.currentTimeMillis() - enterTime;
			currentPageLeft = true;
			return true;
		}
		return false;
	}

	public synchronized boolean destroyPage(String pageKey) {
		properties.remove(pageKey);
		return initTimes.remove(pageKey) != null;
	}

	public synchronized String getPageName(String pageKey) {
		return pageNames.get(pageKey);
	}

	public synchronized String getCurrentPageName() {
		return currentPageName;
	}

	public synchronized String getCurrentPageKey() {
		return currentPageKey;
	}

	public synchronized boolean isCurrentPageLeft() {
		return currentPageLeft;
	}

	public synchronized String getLastPageKey() {
		return lastPageKey;
	}

	public synchronized String getLastReferrer() {
		return lastReferrer;
	}

	public synchronized String getLastControl() {
		return lastControl;
	}

	public synchronized void setLastControl(String control) {
		lastControl = control;
	}

	public synchronized long getStayTime() {
		return stayTime;
	}

	/**
	 * The time since the page was initialised, 0 for a page that was not.
	 */
	public synchronized long getLifetime(String pageKey) {
		Long initTime = initTimes.get(pageKey);
		return initTime == null ? 0 : System.currentTimeMillis() - initTime;
	}

	/**
	 * The time since the first page entered in the foreground; the next enter starts a new count.
	 */
	public synchronized long getForegroundTime() {
		long time = foregroundStart == 0 ? 0 : System.currentTimeMillis() - foregroundStart;
		foregroundStart = 0;
		return time;
	}

	public synchronized String[] getPageKvs(String pageKey) {
		Map<String, String> kvs = properties.get(pageKey);
		if (kvs == null || kvs.isEmpty()) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> entry : kvs.entrySet()) {
			result.add(entry.getKey() + "=" + entry.getValue());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * The "k=v" properties that have a value, null when none has.
	 */
	public String[] resolveProperties(String[] pageKvs) {
		List<String> result = new ArrayList<String>();
		for (String kv : pageKvs) {
			if (!kv.endsWith("=")) {
				result.add(kv);
			}
		}
		return result.isEmpty() ? null : result.toArray(new String[result.size()]);
	}

	/**
	 * Keeps the "k=v" entries as the page's properties, replacing those it had.
	 */
	public synchronized void setPageProperties(String pageKey, String... kvs) {
		properties.remove(pageKey);
		updatePageProperties(pageKey, kvs);
	}

	/**
	 * Sets each "k=v" entry on the page's properties; a bare "k" removes k.
	 */
	public synchronized void updatePageProperties(String pageKey, String... kvs) {
		Map<String, String> pageProperties = propertiesOf(pageKey);
		if (kvs != null) {
			for (String kv : kvs) {
				int index = kv.indexOf('=');
				if (index < 0) {
					pageProperties.remove(kv);
				} else {
					pageProperties.put(kv.substring(0, index), kv.substring(index + 1));
				}
			}
		}
	}

	/**
	 * Puts a Map's entries, or one "k=v" entry, on the page's properties.
	 */
	public synchronized void setPageProperty(String pageKey, Object kvs) {
		if (kvs instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) kvs).entrySet()) {
				propertiesOf(pageKey).put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		} else if (kvs != null) {
			updatePageProperties(pageKey, String.valueOf(kvs));
		}
	}

	private Map<String, String> propertiesOf(String pageKey) {
		Map<String, String> pageProperties = properties.get(pageKey);
		if (pageProperties == null) {
			pageProperties = new LinkedHashMap<String, String>();
			properties.put(pageKey, pageProperties);
		}
		return pageProperties;
	}

	public synchronized void reset() {
		pageNames.clear();
		initTimes.clear();
		properties.clear();
		currentPageKey = null;
		currentPageName = null;
		currentPageLeft = false;
		enterTime = 0;
		stayTime = 0;
		foregroundStart = 0;
		lastPageKey = "";
		lastReferrer = null;
		lastControl = null;
	}

}
