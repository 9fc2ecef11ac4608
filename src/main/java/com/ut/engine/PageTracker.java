/*
 * Records analytics events for app pages, controls, pushes, downloads and other actions, and
 * follows page enter, leave and destroy calls to detect the app moving to and from the background.
 * Most public methods check their input, pick a fixed event id and pass through trackEventObjects
 * into trackEventInternal. That method normalizes the strings, resolves and prefixes the page
 * name, drops events not allowed at that moment, caches the event and hands it to the log writer
 * with a running sequence number. Page state lives in the page context from UTCore: the current
 * page, the last control, page properties, stay time and lifetime. The foreground and background
 * flags live in UTCore state. A page should be entered before its control, leave or destroy calls,
 * because those look up the page name registered for the key and log an error when there is none.
 */
package com.ut.engine;

import android.content.ComponentName;

import com.ut.APPSTATUS;
import com.ut.UT;
import com.ut.core.BaseTracker;
import com.ut.engine.storage.KeyValueStore;
import com.ut.mapping.StringMapper;
import com.ut.module.validation.ArgValidator;

import org.ut.android.utils.ActivityUtils;
import org.ut.android.utils.DeviceUtils;
import org.ut.android.utils.StringUtils;
import org.ut.android.utils.ValueUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

public class PageTracker extends BaseTracker {
	
	/**
	 * Counter written with each logged event. The value passed to logEvent is the one before
	 * incrementing, so the first event carries 0. Events that are dropped or not logged do not
	 * advance it.
	 */
	private long sequence=0;
	/**
	 * Optional callback. When it is null, session events 1002, 1003 and 1009 are still logged,
	 * just without a notification.
	 */
	private SessionListener listener = null;
	
	public PageTracker(TrackerContext context) {
		super(context);
	}
	
	public void setListener(SessionListener listener){
		this.listener = listener;
	}
	
	/**
	 * Also called with 8 by applyBackgroundTimeout when the app goes to the background or the
	 * screen turns off.
	 */
	public void setSessionTimeout(int timeoutInSeconds){
		UTCore.getSession().setTimeout(timeoutInSeconds);
	}	
	
	public void updateUserAccount(Date dateTime, String newUserNick, String... args) {
		if (!ArgValidator.isValid(newUserNick)) {
			Logger.error(1, "ArgsError", "Usernick can not be '\\n' or \"||\"");
			return;
		}
		
		UTCore.getPageContext().updateUserAccount(newUserNick,args);
	}
	
	public void updateGPSInfo(Date dateTime, String pageKeyOrPageName, double longitude,
			double latitude, String... args) {	
		
		// Neither longitude nor latitude may be negative, and pageKeyOrPageName must name a page.
		// The values are logged as event 1005.
		if (longitude < 0) {
			Logger.info(2, "UpdateGPSInfo",
					"Longitude not less than 0.");
			return;
		} else if (latitude < 0) {
			Logger.info(2, "UpdateGPSInfo",
					"Latitude not less than 0.");
			return;
		} else if (StringUtils.isEmpty(pageKeyOrPageName) || pageKeyOrPageName.equals("-")) {
			Logger.info(2, "UpdateGPSInfo",
					"The pageKeyOrPageName can not be empty or '-'.");
			return;
		}
		// Longitude becomes arg1 and latitude arg2. Both are turned into strings in
		// trackEventObjects before any further checks.
		trackEventObjects(dateTime,pageKeyOrPageName, 1005, longitude,latitude,null, args);
	}
	
	/**
	 * The overloads below differ only in how many of arg1 to arg3 they fill. Unused slots stay
	 * null and become "-" in trackEventInternal.
	 */
	public void trackEvent(Date dateTime, String pageName, int eventId) {
		trackEventObjects(dateTime, pageName, eventId,null,null,null,(String[])null);
	}
	
	public void trackEventWithArg1(Date dateTime, String pageName, int eventId,
			Object arg1) {
		trackEventObjects(dateTime, pageName, eventId,arg1,null,null,(String[])null);

	}
	
	public void trackEventWithArgs2(Date dateTime, String pageName,
			int eventId, Object arg1, Object arg2) {
		trackEventObjects(dateTime,pageName, eventId, arg1,arg2,null,(String[])null);
	
	}
	
	public void trackEventWithArgs3(Date dateTime, String pageName,
			int eventId, Object arg1, Object arg2, Object arg3) {
		trackEventObjects(dateTime, pageName, eventId, arg1,arg2,arg3,(String[])null);
	}
	
	/**
	 * The NoPage variants pass a null page name, so trackEventInternal falls back to the current
	 * page from the page context and drops the event if there is none.
	 */
	public void trackEventNoPage(Date dateTime, int eventId) {		
		trackEventNoPageKvs(dateTime,eventId,null,null,null,(String[])null);
	}


	public void trackEventNoPageArg1(Date dateTime, int eventId, Object arg1) {
		trackEventNoPageKvs(dateTime, eventId, arg1,null,null,(String[])null);
		
	}
	public void trackEventNoPageArgs2(Date dateTime, int eventId, Object arg1,
			Object arg2) {
		trackEventNoPageKvs(dateTime,eventId, arg1,arg2,null,(String[])null);			
	}
	
	public void trackEventNoPageArgs3(Date dateTime, int eventId, Object arg1,
			Object arg2, Object arg3) {
		
		trackEventNoPageKvs(dateTime, eventId, arg1,arg2,arg3,(String[])null);

	}
	
	public void trackEventNoPageKvs(Date dateTime, int eventId,  Object arg1, Object arg2, Object arg3,
			String... args){
		
		trackEventObjects(dateTime,null, eventId, arg1,arg2,arg3, args);
		
	}
	
	/**
	 * Both values must be non-empty for anything to happen. An empty key or secret is ignored
	 * without a log; a value rejected by ArgValidator is logged, and then neither value is stored.
	 */
	public void setKey(String appKey, String appSecret){
		if (!StringUtils.isEmpty(appKey) && !StringUtils.isEmpty(appSecret)) {
			if (ArgValidator.isValid(appKey) && ArgValidator.isValid(appSecret)) {
				UTCore.getConfig().setAppKey(appKey);
				UTCore.getConfig().setAppSecret(appSecret);
			}else{
				Logger.error(1, "ArgsError", "Appkey or AppSecret can not be '\\n' or \"||\"");
			}
		}
	}
	
	/**
	 * Central path for the events of this class. Page name and arg1 to arg3 are trimmed and mapped
	 * through StringMapper; the kvs are mapped but not trimmed. The page is then resolved, the
	 * checks run, and the event is cached and logged. Control events, picked by the mask test
	 * below, log a composed control string and update the last control. Other events may notify
	 * the listener.
	 */
	void trackEventInternal(Date dateTime, String pageName, int eventId,
			String arg1, String arg2, String arg3, String... args) {
		
		if (!StringUtils.isEmpty(pageName)) {
			pageName = StringMapper.normalize(pageName.trim());
		}

		if (!StringUtils.isEmpty(arg1)) {
			arg1 = StringMapper.normalize(arg1.trim());
		}

		if (!StringUtils.isEmpty(arg2)) {
			arg2 = StringMapper.normalize(arg2.trim());
		}

		if (!StringUtils.isEmpty(arg3)) {
			arg3 = StringMapper.normalize(arg3.trim());
		}

		// The kvs are rewritten in place, so an array passed in by a caller is changed as well.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				args[i] = StringMapper.normalize(args[i]);
			}
		}

		// In background mode, page events 2000 to 3000 and events 1009 and 1010 are dropped before
		// any page lookup, while other ids go on. Example: a 2101 click in background mode returns
		// here and is only logged as an error when debug is on.
		if (UTCore.getState().isBackgroundMode() 
				&& ((eventId >= 2000 && eventId <= 3000) || eventId ==1010 || eventId == 1009)) {
			if (UTCore.getConfig().isDebug()) {
				Logger.error(1,
						"EventID is not permitted in background mode[UTSE].",
						"Buried in background mode, does not allow page event.");
			}
			return;
		}
			String pageKeyOrName;
			// An empty page name falls back to the current page name; this is how the NoPage
			// variants get a page.
			if ( StringUtils.isEmpty(pageName) ) {
				pageKeyOrName = UTCore.getPageContext().getCurrentPageName();
			}else{
				pageKeyOrName = pageName;
			}			
			
			String correctPageName = pageKeyOrName;
			// A name beginning with "com." is treated as a page key and mapped to its registered
			// page name through the page context.
			if ( !StringUtils.isEmpty(pageKeyOrName)  && pageKeyOrName.startsWith("com.") && !pageKeyOrName.startsWith("Page_")) {
				correctPageName = UTCore.getPageContext().getPageName(pageKeyOrName);
			}			
			
			// The resolved name gets the Page_ prefix once: "Home" becomes "Page_Home", while
			// "Page_Home" and "-" are left as they are.
			if (!StringUtils.isEmpty(correctPageName) && !correctPageName.equals("-") && !correctPageName.startsWith("Page_")) {
				correctPageName = "Page_" + correctPageName;
			}
			
			//判断page key是空的，则表明没有调用UT.pageEnter接口，告警
			if(StringUtils.isEmpty(correctPageName) ||  correctPageName.equals("-")){
				// The warning only appears in debug mode outside background mode, but the event is
				// dropped in every case.
				if (UTCore.getConfig().isDebug() && !UTCore.getState().isBackgroundMode()) {
					Logger.error(1,
							"PageNameUndefinedException",
							String.format(
									"Please call enter(UT.Page.enter) method first.(EentID:%s,arg1:%s,arg2:%s,arg3:%s)",
									eventId, arg1, arg2, arg3));
				}
				return;
			}
			
			// Validation uses the raw page key or name, not the prefixed one, together with the
			// three args and the kvs.
			if(!ArgValidator.isValidTrace(pageKeyOrName, eventId, arg1, arg2, arg3,
					args)){
				Logger.error(
						1,
						"TraceFormatError",
						String.format(
								"Args can not contain the \"dep\" and \"idx\".PageName,arg1,arg2,arg3 can not contain \"||\" and \"\\n\"."
								+"\n(PageName:%s,EventID:%s,arg1:%s,arg2:%s,arg3:%s,kvs:%s)",
								pageKeyOrName, eventId, arg1, arg2, arg3, ArgValidator.join(args)));
				return;
			}
			
			// In debug mode, an underscored name is recorded only for 2001 and 2002, using the
			// part after the first underscore, so "Page_Home" records "Home".
			if(UTCore.getConfig().isDebug()){
				if(correctPageName.contains("_")){
					int index = correctPageName.indexOf('_');
					if(index > 0 && (eventId == 2001 || eventId == 2002)){
						UTCore.getDebugRecorder().recordPage(correctPageName.substring(index+1));
					}
				}else{
					UTCore.getDebugRecorder().recordPage(correctPageName);
				}
			}
			// From here on, empty args are "-", so the later checks and the log see "-" rather
			// than null or empty.
			arg1 = (StringUtils.isEmpty(arg1) ? "-" : arg1);
			arg2 = StringUtils.isEmpty(arg2) ? "-" : arg2;
			arg3 = StringUtils.isEmpty(arg3) ? "-" : arg3;	

		

			// The event is cached before the control check, so a control event rejected below for
			// a missing name stays in the event cache.
			UTCore.getEventCache().add(correctPageName, eventId, arg1, arg2,
					arg3, args);
			
			// 2100~2200 中符合控件位掩码的事件按控件事件处理
			if (eventId <= 2200 && eventId>=2100 && ( eventId &  2100)==2100) {	
				// A control event without a name is logged as an error and not written to the log.
				if (StringUtils.isEmpty(arg1) || arg1.equals("-")) {
					Logger.error(
							1,
							"ControlNameUndefinedException",
							"The controls buried point, check the transmission control name is the empty value or '-'");
					return;
				}else if(UTCore.getConfig().isDebug()){
					// Debug recording keeps the text after the first dash: "Home-Buy" records
					// "Buy". A name that starts with a dash is not recorded.
					if(arg1.contains("-")){
						int index = arg1.indexOf('-');
						if(index > 0){
							UTCore.getDebugRecorder().recordControl(arg1.substring(index+1));
						}
					}else{
						UTCore.getDebugRecorder().recordControl(arg1);
					}
				}
				// A control name ending with a dash is neither logged nor remembered as the last
				// control, and the sequence does not advance.
				if (!arg1.endsWith("-")) {
					// Example: page "Page_Home" and arg1 "Home-Buy" give "Page_Home_Home-Buy".
					// This string replaces arg1 in the log, and the previous control replaces
					// arg2.
					String controlString = correctPageName + "_" + arg1;
					String pre = UTCore.getPageContext().getLastControl();
					pre = StringUtils.isEmpty(pre) ? "-" : pre;
					
					String[] pageKvs = null;
					// Properties come from the key itself for a "com." key, or from the current
					// page key when the name given is the current page's name. Otherwise no
					// properties are added.
					if(pageKeyOrName != null){
						if(pageKeyOrName.startsWith("com.")){
							pageKvs = UTCore.getPageContext().getPageKvs(pageKeyOrName);
						}else if(pageKeyOrName.equals(UTCore.getPageContext().getCurrentPageName())){
							pageKvs = UTCore.getPageContext().getPageKvs(UTCore.getPageContext().getCurrentPageKey());
						}
					}
					// The merged kvs put the caller's args first and the resolved page properties
					// after them. With no caller args, the properties are used alone.
					if(pageKvs != null){
						String[] properties = UTCore.getPageContext().resolveProperties(pageKvs);
						if (properties != null) {
							if (args != null) {
								String[] tmpKvs = new String[properties.length
										+ args.length];

								System.arraycopy(args, 0, tmpKvs, 0,
										args.length);
								System.arraycopy(properties, 0, tmpKvs,
										args.length, properties.length);
								properties = tmpKvs;
							}
							args = properties;
						}
					}				

					UTCore.getLogWriter().logEvent(dateTime, sequence++, correctPageName, eventId,
							controlString, pre, arg3, args);
					
					// Stored after logging, so the next control event reports this one as its
					// previous control and the next page enter uses it as its page URL.
					UTCore.getPageContext().setLastControl(controlString);
					
				}
				
			} else {
				
				// Non-control events log arg2 as given. The sequence is incremented after the
				// listener has been notified.
				UTCore.getLogWriter().logEvent(dateTime, sequence, correctPageName, eventId, arg1,
						arg2, arg3, args);

				// Only 1002, 1003 and 1009 reach the listener, and only when they are logged
				// through this branch.
				if (eventId == 1003 || eventId == 1002 || eventId==1009) {
					if(listener != null){
						listener.onSessionEvent(eventId);
					}			
				}
				sequence++;
			}			

	}
	
	/**
	 * Event ids of zero or below are ignored without a log. The three objects are turned into
	 * strings through ValueUtils before the internal path.
	 */
	public void trackEventObjects(Date dateTime, String pageName, int eventId,
			Object arg1, Object arg2, Object arg3, String... args){
		if (eventId > 0) {
			trackEventInternal(dateTime, pageName, eventId, ValueUtils.getString(arg1),
					ValueUtils.getString(arg2), ValueUtils.getString(arg3), args);
		}
	}	
	
	/**
	 * The order id becomes arg1 of event 8001 on "Page_Trade". An empty id is logged as an error
	 * and nothing is tracked.
	 */
	public void trackTrade(Date dateTime, String payOrderId, String... kvs) {
		if (!StringUtils.isEmpty(payOrderId)) {
			trackEventObjects(dateTime,"Page_Trade", 8001, payOrderId, null,
					null, kvs);
		} else {
			Logger.error(1, "TradeInvalidException",
					"BizOrderID can not be empty.");
		}
	}
	
	/**
	 * Registers the page through trackPageInit, using the StringMapper mapping when there is one
	 * and the title otherwise. It then enters the page using the name the context now holds for
	 * the title.
	 */
	public void trackPage(Date dateTime, String title,
			String... args) {
		
		//先进行mapping映射
		if(StringMapper.mapPageName(title) != null){
			trackPageInit(dateTime,title,StringMapper.mapPageName(title));
		}else{
			trackPageInit(dateTime,title,title);
		}
		
		if(StringUtils.isEmpty(title) || title.equals("-") ){
			Logger.error(1,
					"PageKeyUndefinedException",
					"Please check the page key is empty or '-'.");
			return;
		}		
		
		trackPageEnter(dateTime,title,UTCore.getPageContext().getPageName(title), args);

	}
	
	/**
	 * Leaves the previous page when needed and reads the referrer and page URL from the state
	 * before entering. It then records the new page in the context and logs either a
	 * return-to-foreground pair or a plain 2001 page event.
	 */
	public void trackPageEnter(Date dateTime, String title, String pageName,
			String... args) {
		if (StringUtils.isEmpty(pageName) || pageName.equals("-")) {
			Logger.error(
					1,
					"PageNameUndefinedException",
					String.format(
							"Please call enter(UT.Page.enter) method first.(PageKey:%s)",
							title));
			return;
		}
		String newPageName = pageName;
		if (!pageName.startsWith("Page_")) {
			newPageName = "Page_" + pageName;
		}
		
		if (!StringUtils.isEmpty(title)) {					
				
			if (!StringUtils.isEmpty(UTCore.getPageContext().getCurrentPageName())) {				
				String currentPageKey = UTCore.getPageContext().getCurrentPageKey();
				// A previous page that was not left and has a different key is left automatically,
				// so its 2002 stay event is logged before this page's 2001. Entering the same key
				// again does not leave it.
				if (!UTCore.getPageContext().isCurrentPageLeft() && !title.equals(currentPageKey)) {
					trackPageLeave(dateTime,currentPageKey);
				}
			}
		} else {
			Logger.error(
					1,
					"PageKeyUndefinedException",
					"Please check the enter method passed the name of the page is empty value or '-'");
			return;
		}

		String referrerPage = "";
		// Entering the key the context reports as the last page key again reuses its stored
		// referrer. Otherwise the referrer is the current page name, read before enterPage changes
		// it. Example: going from "Page_Home" to key "detail" gives referrer "Page_Home".
		if(UTCore.getPageContext().getLastPageKey().equals(title)){
			referrerPage = UTCore.getPageContext().getLastReferrer();
		}else{
			referrerPage = UTCore.getPageContext().getCurrentPageName();
		}
		
		referrerPage = StringUtils.isEmpty(referrerPage) ? "-" : referrerPage;
		// The last control serves as the page URL, or "-" when there is none.
		String pageUrl = UTCore.getPageContext().getLastControl();
		pageUrl = StringUtils.isEmpty(pageUrl) ? "-" : pageUrl;

		// The referrer and page URL must be read before this call, because it replaces the current
		// page.
		UTCore.getPageContext().enterPage(title, newPageName);
	
		// 应用app内页面切换的属性
		String[] pageKvs = UTCore.getPageContext().getPageKvs(title);
		// Same merge as for control events: caller args first, then the page's resolved
		// properties.
		if (pageKvs != null) {
			String[] properties = UTCore.getPageContext().resolveProperties(pageKvs);
			if (properties != null) {
				if (args != null) {
					String[] newKvs = new String[properties.length + args.length];
					System.arraycopy(args, 0, newKvs, 0, args.length);
					System.arraycopy(properties, 0, newKvs, args.length,
							properties.length);
					properties = newKvs;
				}
				args = properties;
			}
		}

		// Return to the foreground outside background mode. The flag is cleared first, then 2001
		// with arg1 "Page_Background" is logged for the newly entered page. After that comes 1009,
		// which reaches the listener; the computed referrer is not used here.
		if (UTCore.getState().isInBackground() && !UTCore.getState().isBackgroundMode()) {
			// 切换到前台
			UTCore.getState().setInBackground(false);
			trackEventObjects(dateTime,UTCore.getPageContext().getCurrentPageName(), 2001, "Page_Background", pageUrl,
					null, args);
			// With no current page, the 1009 event goes to "Page_UT".
			if(StringUtils.isEmpty(UTCore.getPageContext().getCurrentPageName())){
				trackEventObjects(dateTime,"Page_UT", 1009, null,null,null,(String[])null);
			}else{
				trackEventObjects(dateTime,UTCore.getPageContext().getCurrentPageName(), 1009, null,null,null,(String[])null);
			}
			// The status is written and committed at once. A null store is skipped.
			KeyValueStore store = UTCore.getStorage().getCommonStore();
			if (store != null) {
				store.putString("APP_STATUS", APPSTATUS.RUNNING.toString());
				store.commit();
			}
		} else {
			trackEventObjects(dateTime,newPageName, 2001, referrerPage, pageUrl, null,
					args);
		}

		// A pending start is cleared by the first page enter after it was set.
		if (UTCore.getState().isPendingStart()) {
			UTCore.getSession().clearStart();
			UTCore.getState().setPendingStart(false);
		}

	}
	
	/**
	 * Logs a page's stay time as 2002. When the top activity belongs to another package, it also
	 * logs 1010, switches the session page to "Page_UT", marks the app as in the background and
	 * shortens the session timeout. The screen-off check at the end runs even when the title is
	 * empty.
	 */
	public void trackPageLeave(Date dateTime, String title,
			String... args) {
		if (StringUtils.isEmpty(title)) {
			Logger.error(1,
					"PageKeyUndefinedException",
					"Please check page Key passed to the leave method is empty");
		} else {
	
			String pageName = UTCore.getPageContext().getPageName(title);
			if ( StringUtils.isEmpty(pageName) || pageName.equals("-") ) {
				Logger.error(
						1,
						"PageNameUndefinedException",
						String.format(
								"Please call enter(UT.Page.enter) method first.(PageKey:%s).",
								title));
				return;
			}
			
			boolean movedToBackground = false;
			// The app counts as moved to the background when the top activity reported by
			// ActivityUtils belongs to a different package. A null result keeps it in the
			// foreground.
			ComponentName cn = ActivityUtils.getTopActivity(UTCore.getContext());
			if(cn != null){
				String packageName = cn.getPackageName();
				if(!packageName.equals(UTCore.getContext().getPackageName())){
					movedToBackground = true;//means our application has moved to background
				}
			}
			
			// Nothing is logged unless leavePage returns true. The stay time is read only after
			// that.
			if (UTCore.getPageContext().leavePage(title)) {			
				long stayTime = UTCore.getPageContext().getStayTime();
				// 应用app内页面切换的属性
				String[] pageKvs = UTCore.getPageContext().getPageKvs(title);
				// Unlike page enter, the caller's args are kept when the page has no properties or
				// they resolve to null. Otherwise args come first and the properties follow.
				String[] properties = args;
				if (pageKvs != null) {
					properties = UTCore.getPageContext().resolveProperties(pageKvs);
					if (properties != null) {
						if (args != null) {
							String[] newKvs = new String[properties.length
									+ args.length];
							System.arraycopy(args, 0, newKvs, 0, args.length);
							System.arraycopy(properties, 0, newKvs, args.length,
									properties.length);
							properties = newKvs;
						}
					} else {
						properties = args;
					}
				}
				if(movedToBackground){//如果是应用移动到后台，则需要记录UT后台的辅助事件
					// The stay time goes out as a string in arg1, so 1500 becomes "1500". Zero or
					// less logs an error instead of 2002.
					if (stayTime > 0) {
						trackEventObjects(dateTime,pageName, 2002, "" + stayTime, null,
								null, properties);
					} else {
						Logger.error(
								1,
								"Method is not called Exception",
								String.format(
										"Please call UT.Page.enter first(PageKey:%s).",
										title));
					}
					
					// 1010 carries the foreground time as arg1. It passes the background-mode
					// filter because background mode is off here, and it is logged before the
					// in-background flag is set.
					if (!UTCore.getState().isBackgroundMode()) {// 进入到后台

					    // 记录进入到后台的事件id
						trackEventObjects(dateTime,pageName, 1010,  UTCore.getPageContext().getForegroundTime(), null,null, (String[]) null);

						// 发送完进入后台的辅助id，需要更新页面
						UTCore.getSession().setPage("Page_UT");
						KeyValueStore store = UTCore.getStorage().getCommonStore();
						if (store != null) {
							store.putString("APP_STATUS", APPSTATUS.IN_BACKGROUND.toString());
							store.commit();
						}

						// 已经进入到后台
						UTCore.getState().setInBackground(true);
						// 超时时间改成8
						applyBackgroundTimeout();

					}
					
				}else{
					if (stayTime > 0) {
						trackEventObjects(dateTime,pageName, 2002, "" + stayTime, null,
								null, properties);
					} else {
						Logger.error(
								1,
								"Method is not called Exception",
								String.format(
										"Please call UT.Page.enter first(PageKey:%s).",
										title));
					}
				}			
			}
		}

		// 屏幕关闭时按进入后台处理
		if (DeviceUtils.getSdkVersion() >= 7 && DeviceUtils.isScreenOff(UTCore.getContext())) {
			// Runs only when getSdkVersion reports 7 or more and the screen is off. It is skipped
			// when the leave above already set the in-background flag, so 1010 is not logged
			// twice.
			if(!UTCore.getState().isInBackground()){
				// 记录SCREEN_OFF的事件id
				trackEventObjects(dateTime,"Page_UT", 1010, UTCore.getPageContext().getForegroundTime(), null,null, (String[]) null);
				// 发送完进入后台的辅助id，需要更新页面
				UTCore.getSession().setPage("Page_UT");
				KeyValueStore store = UTCore.getStorage().getCommonStore();
				if (store != null) {
					store.putString("APP_STATUS", APPSTATUS.SCREEN_OFF.toString());
					store.commit();
				}
				// 已经进入到后台
				UTCore.getState().setInBackground(true);
				// 超时时间改成8
				applyBackgroundTimeout();
			}
		}	
	
	}
	
	/**
	 * Sets an 8-second session timeout and commits the common store. Used by leave and destroy
	 * when the app goes to the background.
	 */
	private void applyBackgroundTimeout(){
		setSessionTimeout(8);
		KeyValueStore store = UTCore.getStorage().getCommonStore();
		if (store != null) {
			store.commit();
		}
	}
	
	/**
	 * Logs a page's lifetime as 2004 when the context agrees to destroy the page, then runs the
	 * same screen-off background check as trackPageLeave.
	 */
	public void trackPageDestroy(Date dateTime, String title,
			String... args) {
		if (StringUtils.isEmpty(title)) {
			Logger.error(1,
					"PageKeyUndefinedException",
					"Please check page Key passed to the destroy method is empty");
		} else {
		
			String pageName = UTCore.getPageContext().getPageName(title);
			
			if ( StringUtils.isEmpty(pageName) || pageName.equals("-") ) {
				Logger.error(
						1,
						"PageNameUndefinedException",
						String.format(
								"Please call enter(UT.Page.enter) method first.(PageKey:%s).",
								title));
				return;
			}
			
			// The lifetime is read before destroyPage is called. 2004 is logged only if
			// destroyPage returns true and the lifetime is above zero.
			long lifetime = UTCore.getPageContext().getLifetime(title);

			if (UTCore.getPageContext().destroyPage(title)) {
				if (lifetime > 0) {
					trackEventObjects(dateTime,pageName, 2004, lifetime, null, null, args);
				} else {
					Logger.error(
							1,
							"Method is not called Exception",
							String.format(
									"Please call UT.Page.enter first(PageKey:%s).",
									title));
				}
			}
		}

		// 屏幕关闭时按进入后台处理
		if (DeviceUtils.getSdkVersion() >= 7 && DeviceUtils.isScreenOff(UTCore.getContext())) {
			// Same as in trackPageLeave: logs 1010 on "Page_UT", stores the SCREEN_OFF status and
			// applies the 8-second timeout, once until the in-background flag is cleared.
			if(!UTCore.getState().isInBackground()) {
				// 记录SCREEN_OFF的事件id
				trackEventObjects(dateTime,"Page_UT", 1010, UTCore.getPageContext().getForegroundTime(), null,null, (String[]) null);
				// 发送完进入后台的辅助id，需要更新页面
				UTCore.getSession().setPage("Page_UT");
				KeyValueStore store = UTCore.getStorage().getCommonStore();
				if (store != null) {
					store.putString("APP_STATUS", APPSTATUS.SCREEN_OFF.toString());
					store.commit();
				}
				// 已经进入到后台
				UTCore.getState().setInBackground(true);
				// 超时时间改成8
				applyBackgroundTimeout();
			}
		}
	
	}
	
	/**
	 * Registers a page key with its page name and logs 2003 for it. Example: key "detail" with
	 * name "Detail" stores "Page_Detail" and logs 2003 for it. An empty key, or a name that is
	 * empty or "-", is logged as an error and nothing is stored.
	 */
	public void trackPageInit(Date dateTime, String pageTitle, String pageUrl) {
		if (StringUtils.isEmpty(pageTitle)) {
			Logger.error(1,
					"PageKeyUndefinedException",
					"Please check page Key passed to the enter method is empty");
			return;
		}
	
		if (StringUtils.isEmpty(pageUrl) || pageUrl.equals("-")) {
			Logger.error(
					1,
					"PageNameUndefinedException",
					String.format(
							"Please check PageKey corresponding page has defined(PageKey:%s).",
							pageTitle));
			return;
		}
		String newPageUrl = pageUrl;
		if (!pageUrl.startsWith("Page_")) {
			newPageUrl = "Page_" + pageUrl;
		}

		UTCore.getPageContext().initPage(pageTitle, newPageUrl);

		trackEventObjects(dateTime, newPageUrl,2003 , null,null,null, (String[])null);

	}

	public void setChannel(String channel) {
		if (StringUtils.isEmpty(channel)) {
			return;
		} else if (!ArgValidator.isValid(channel)) {
			Logger.error(1, "ArgsError", "Channel can not be '\\n' or \"||\"");
			return;			
		} else {
			int index = channel.indexOf("@");
			if (index > 0) {
				UTCore.getConfig().setChannel(channel.substring(0, index));
			} else {
				UTCore.getConfig().setChannel(channel);
			}
		}

	}

	public void turnOffCrashReporter() {
		UTCore.getCrashHandler().turnOff();
	}

	public void setOnCrashCaughtListener(UT.CrashHandler.OnCrashCaughtListener handler){
		UTCore.getCrashHandler().setOnCrashCaughtListener(handler);
	}


	/**
	 * Same as trackDownloadDetail with no device or network info, so only the continue and
	 * category kvs are sent.
	 */
	public void trackDownload(Date dateTime, String category, String name, long size, long timeCost,
			boolean isSessionContinued) {
		trackDownloadDetail(dateTime, category, name, size, timeCost, null, null, isSessionContinued);
	}
	
	/**
	 * Logs a download as event 4008 on "Page_UT" with name, size and time cost as arg1 to arg3.
	 * Example: with both extras given, the kvs are "start=…", "finish=…", "continue=true" and
	 * "category=…". If either extra is empty, both are left out.
	 */
	public void trackDownloadDetail(Date dateTime, String category, String name, long size, long timeCost,
			String deviceInfo, String netType, boolean isSessionContinued) {
		if (StringUtils.isEmpty(category) || category.equals("-")) {
			Logger.error(1, "Category Name Error",
					"The download category can not be empty or '-'.");
			return;
		} else if (StringUtils.isEmpty(name) || name.equals("-")) {
			Logger.error(1, "Item ID Error", "The download item id can not be empty or '-'.");
			return;
		} else if (size < 0) {
			Logger.error(1, "Size Format Error", "The size of the download content can not be less than 0.");
			return;
		} else if (timeCost < 0) {
			Logger.error(1, "Time Format Error", "Download time consumption can not be less than 0.");
			return;
		}else if( !StringUtils.isEmpty(deviceInfo) && !StringUtils.isEmpty(netType)){
			trackEventObjects(dateTime,"Page_UT",  4008, name, size, timeCost, "start="+deviceInfo, "finish="+netType, "continue="+isSessionContinued, "category=" + category);
		}else{
			trackEventObjects(dateTime,"Page_UT",  4008, name, size, timeCost, "continue="+isSessionContinued, "category=" + category);
		}

	}

	/**
	 * Sets the last control to a fixed back-button value, so the next page enter uses it as its
	 * page URL and the next control event reports it as previous.
	 */
	public void goBack() {
		UTCore.getPageContext().setLastControl("Page_Ut_Button_SystemBack");
	}

	public void updateUTCookie(String key, Map<String,String> value) {
		UTCore.getCookieManager().updateUTCookie(key, value);
	}

	public void updateUTSIDToCookie(String value) {
		UTCore.getCookieManager().updateUTSIDToCookie(value);
	}
	
	public void trackControlExpose(Date dateTime, String pageKey, String controlName,
			String key, boolean isInWebView) {
		trackControlExposeKvs(dateTime, pageKey, controlName, key, false, (String[])null);
	}

	/**
	 * Keys starting with "OldControl-" lose that prefix, so "OldControl-buy" becomes "buy". Any
	 * other key is joined as controlName-key, for example "banner-3". The result is logged as
	 * control event 2101 on the given page.
	 */
	public void trackControlExposeKvs(Date dateTime, String pageKey, String controlName,
			String key, boolean isInWebView, String... kvs){
			
			String newControlUrl = key;
			if(!key.startsWith("OldControl-")) {
				newControlUrl = controlName + "-" + key;
			}else {
				//去掉“OldControl-”这个前缀
				String prefix = "OldControl-";
				newControlUrl = key.substring(prefix.length(), key.length());
			}
				
			trackEventObjects(dateTime, pageKey,  2101, newControlUrl,null, null, kvs);
	}
	
	public void trackControlClick(Date dateTime, String pageKey, String controlName,
			boolean isInWebView){
		trackControlClickKvs(dateTime, pageKey, controlName, false, (String[])null);
	}
	
	/**
	 * Click names are joined as pageKey-controlName unless they carry the "OldControl-" prefix,
	 * which is stripped. Unlike an exposure, the event is logged on the current page name rather
	 * than on pageKey.
	 */
	public void trackControlClickKvs(Date dateTime, String pageKey, String controlName,
			boolean isInWebView, String... kvs){
			
			String newControlUrl = controlName;
			
			if(!controlName.startsWith("OldControl-")) {
				newControlUrl = pageKey + "-" + controlName;
			}else {
				//去掉“OldControl-”这个前缀
				String prefix = "OldControl-";
				newControlUrl = controlName.substring(prefix.length(), controlName.length());
			}
						
			trackEventObjects(dateTime, UTCore.getPageContext().getCurrentPageName(),  2101, newControlUrl,null, null, kvs);		
		
	}
	
	public void trackControlExposeOld(Date dateTime, String pageKey, String controlName, String key,
			boolean isInWebView){
		trackControlExposeOldKvs(dateTime, pageKey, controlName, key, false, (String[])null);
	}

	/**
	 * Same naming rules as trackControlExposeKvs, logged as 2103 on the given page.
	 */
	public void trackControlExposeOldKvs(Date dateTime, String pageKey, String controlName, String key,
			boolean isInWebView, String... kvs){
		String newControlUrl = key;
		if(!key.startsWith("OldControl-")) {
			newControlUrl = controlName + "-" + key;
		}else {
			//去掉“OldControl-”这个前缀
			String prefix = "OldControl-";
			newControlUrl = key.substring(prefix.length(), key.length());
		}
						
		trackEventObjects(dateTime, pageKey,  2103,newControlUrl, null,null, kvs);		
	}
	
	public void trackControlClickOld(Date dateTime, String pageKey, String controlName,
			boolean isInWebView){
		trackControlClickOldKvs(dateTime, pageKey, controlName, false, (String[])null);
	}
	
	/**
	 * Same naming rules and current-page target as trackControlClickKvs, but with event 2103.
	 */
	public void trackControlClickOldKvs(Date dateTime, String pageKey, String controlName,
			boolean isInWebView, String... kvs){
		
		String newControlUrl = controlName;
		if(!controlName.startsWith("OldControl-")) {
			newControlUrl = pageKey + "-" + controlName;
		}else {
			//去掉“OldControl-”这个前缀
			String prefix = "OldControl-";
			newControlUrl = controlName.substring(prefix.length(), controlName.length());
		}
						
		trackEventObjects(dateTime, UTCore.getPageContext().getCurrentPageName(),  2103,newControlUrl, null,null, kvs);		
				}
	
	public void trackCustomExpose(Date dateTime, String pageKey, String controlName,
			String objectName, int objectType, boolean isInWebView){
		trackCustomExposeKvs(dateTime, pageKey, controlName, objectName, objectType, false, (String[])null);
	}
	
	/**
	 * Logs 2102 with arg1 controlName-objectName and the object type in arg3. The arg2 given here
	 * and the previous control written by trackEventInternal both come from the last control.
	 */
	public void trackCustomExposeKvs(Date dateTime, String pageKey, String controlName,
			String objectName, int objectType, boolean isInWebView, String... kvs){
			trackEventObjects(dateTime, pageKey, 2102, controlName + "-" + objectName, UTCore.getPageContext().getLastControl(), objectType, kvs);
		
	}
		
	public void trackCustomClick(Date dateTime, String pageKey, String controlName,
			int objectType, boolean isInWebView){
		trackCustomClickKvs(dateTime, pageKey, controlName, objectType, false, (String[])null);
	}
	
	/**
	 * Custom clicks use the click naming rules and log 2102 on the current page, with the object
	 * type in arg3.
	 */
	public void trackCustomClickKvs(Date dateTime, String pageKey, String controlName,
			int objectType, boolean isInWebView, String... kvs){
				
		String newControlUrl = controlName;
		if(!controlName.startsWith("OldControl-")) {
			newControlUrl = pageKey + "-" + controlName;
		}else {
			//去掉“OldControl-”这个前缀
			String prefix = "OldControl-";
			newControlUrl = controlName.substring(prefix.length(), controlName.length());
		}
	
		trackEventObjects(dateTime, UTCore.getPageContext().getCurrentPageName(), 2102, newControlUrl, UTCore.getPageContext().getLastControl(), objectType, kvs);		
		
	}
	
	/**
	 * Each push method rejects an empty or "-" category with an error and logs on "Page_UT":
	 * arrive as 4002, display as 4003 and view as 4004.
	 */
	public void trackPushArrive(Date dateTime, String pushCategoryName, String...args){
		if(StringUtils.isEmpty(pushCategoryName) || pushCategoryName.equals("-") ){
			Logger.error(1, "PushArrive", "The pushCategoryName can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime, "Page_UT", 4002, pushCategoryName, null, null, args);
		}
	}
	
	public void trackPushDisplay(Date dateTime, String pushCategoryName, String...args){
		if(StringUtils.isEmpty(pushCategoryName) || pushCategoryName.equals("-") ){
			Logger.error(1, "PushDisplay", "The pushCategoryName can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime,  "Page_UT", 4003, pushCategoryName, null, null, args);
		}
	
	}
	
	public void trackPushView(Date dateTime, String pushCategoryName, String...args){
		if(StringUtils.isEmpty(pushCategoryName) || pushCategoryName.equals("-") ){
			Logger.error(1, "PushView", "The pushCategoryName can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime,  "Page_UT", 4004, pushCategoryName,null, null,args);
		}
	}
	
	/**
	 * The item id is URL-encoded into arg2, and an empty or "-" id is sent as "Empty". The
	 * category is not checked here, unlike in the other push methods.
	 */
	public void trackPushClick(Date dateTime, String pushCategoryName, String pushItemId, String... args){
		trackEventObjects(dateTime,  "Page_UT", 4005, pushCategoryName, URLEncoder.encode(StringUtils.isEmpty(pushItemId)||pushItemId.equals("-")?"Empty":pushItemId), null,args);
	
	}
	
	/**
	 * Does nothing when UTCore returns no crash handler.
	 */
	public void reportCrash(Throwable e) {
		if (UTCore.getCrashHandler() != null) {
			UTCore.getCrashHandler().report(e);
		}
	}
	
	/**
	 * The shared URL is URL-encoded into arg2 of event 5001, and from goes into arg1 without a
	 * check.
	 */
	public void trackWeiboShare(Date dateTime, String from, String whiteUrl, String...args){
		if(StringUtils.isEmpty(whiteUrl) || whiteUrl.equals("-")){
			Logger.error(1, "WeiboShare", "The shareContent can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime, "Page_UT", 5001, from, URLEncoder.encode(whiteUrl), null, args);
		}
	}
	
	/**
	 * Search logs 1008 with keyword and type, and registration below logs 1007. Both reject an
	 * empty or "-" value.
	 */
	public void searchKeyword(Date dateTime, String keyword, String type, String... args){
		if(StringUtils.isEmpty(keyword) || keyword.equals("-")){
			Logger.error(1, "SearchKeyword", "The keyword can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime, "Page_UT", 1008, keyword, type, null, args);
		}
	}

	public void userRegister(Date dateTime, String monitorPoint, String... args){
		if(StringUtils.isEmpty(monitorPoint) || monitorPoint.equals("-")){
			Logger.error(1, "UserRegister", "The monitorPoint can not be empty or '-'");
			return;
		}else{
			trackEventObjects(dateTime, "Page_UT", 1007, monitorPoint, null, null, args);
		}
	}

	/**
	 * 7 (FORCE_UPLOAD): the session data and the buffer go to the gateway now.
	 */
	public void executeCommand(int command){
		// Any other command value is ignored.
		if(command == 7){
			trackerContext.getDataBuffer().flushSession();
			trackerContext.getUploader().flushBuffer(command);
		}
	}

	/**
	 * The module name goes in as arg1 of event 1006 without a check.
	 */
	public void trackCustomEvent(Date dateTime, String customModuleName, String...args){
		trackEventObjects(dateTime, "Page_UT", 1006, customModuleName, null, null, args);
	}

	
	/**
	 * Properties stored here are merged through resolveProperties into later enter, leave and
	 * control events for that page.
	 */
	public void setPageProperties(String pageName, String... kvs) {
		
		UTCore.getPageContext().setPageProperties(pageName, kvs);
	
	}
	
	public void updatePageProperties(String pageName, String... kvs) {
		UTCore.getPageContext().updatePageProperties(pageName, kvs);
	}
	
	public void setPageProperty(String pageName, Object kvs){
		UTCore.getPageContext().setPageProperty(pageName, kvs);
	}

	/**
	 * Debug mode enables the extra error logs and the page and control recording in
	 * trackEventInternal. Nothing in this class turns it off again.
	 */
	public void turnDebug() {
		UTCore.getConfig().setDebug(true);
	}
	
	/**
	 * Clears page state first, then the event cache, then finishes the session.
	 */
	public void resetSession(){
		Logger.info(2, "Exec", "resetSessionData");
	
		//reset page context
		UTCore.getPageContext().reset();
	
		//reset event core
		UTCore.getEventCache().clear();
	
		//reset service
		UTCore.getSession().finish();
	
	}
	
	 /**
     * 事件1002、1003、1009记录后的回调
     */
    public interface SessionListener {
    	
         /**
          * Called on the thread that logged the event, after logEvent and before the sequence is
          * incremented.
          */
         public void onSessionEvent(int eventId);

    }
}
