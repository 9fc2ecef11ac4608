/*
 * Collects tracking calls as typed EventData records, buffers them in an HSHAQueue and replays
 * each one onto a PageTracker. Each public recording method stores an EventType plus positional
 * arguments and passes the record to enqueue. The queue hands records back through handleMessage,
 * and dispatchEvent unpacks the arguments by type and calls the matching PageTracker method.
 * recoverQueue keeps a retry count that each dispatched record resets, and it shuts the queue down
 * once the count reaches a limit. Once the queue reports itself shut down, enqueue drops further
 * records.
 */
package com.ut.engine;

import com.ut.core.BaseTracker;

import org.ut.android.library.queue.HSHAQueue;
import org.ut.android.library.queue.QueueHandler;
import org.ut.android.utils.ValueUtils;

public class EventTracker extends BaseTracker implements QueueHandler {

	/**
	 * Built with this tracker as its handler, so records added here come back through
	 * handleMessage.
	 */
	private HSHAQueue<EventData> queue = null;
	/**
	 * Receives every unpacked record in dispatchEvent; setDispatchListener and getDispatcher also
	 * reach it directly, bypassing the queue.
	 */
	private PageTracker dispatcher = null;

	// Recovery state of the queue.
	private int initialQueueSize = -1;
	/**
	 * Together with initialQueueSize, counts recoverQueue calls since the last non-null record
	 * went through dispatchEvent; an initialQueueSize of -1 means no recovery attempt has started
	 * since then.
	 */
	private int recoverCount = 0;

	/**
	 * Held by drainAndStop and recoverQueue so that they cannot interleave; enqueue, dispatchEvent
	 * and shutdown do not take it.
	 */
	private Object lock = new Object();

	/**
	 * Queue callback for each record; the cast holds because enqueue is the only place this class
	 * adds to the queue, and it adds only EventData.
	 */
	@Override
	public void handleMessage(Object message) {
		dispatchEvent((EventData) message);
	}

	public EventTracker(TrackerContext context) {
		super(context);
		this.dispatcher = new PageTracker(context);
		this.queue = new HSHAQueue<EventData>(this, false);
	}

	/**
	 * Acts only while the queue is not shut down: it marks the queue as finishing and then drains
	 * it, both under lock so that a concurrent recoverQueue cannot run between the two steps.
	 */
	public void drainAndStop() {
		synchronized (lock) {
			if (!this.queue.isShutdown()) {
				this.queue.setFinishing(true);
				this.queue.drain();
			}
		}
	}

	/**
	 * 设置事件分发监听器
	 */
	public void setDispatchListener(PageTracker.SessionListener listener) {
		// Handed straight to the PageTracker, so it takes effect at once rather than in order with
		// queued records.
		this.dispatcher.setListener(listener);
	}

	/**
	 * 恢复队列
	 */
	public void recoverQueue() {
		// Does nothing once the queue is shut down, so calls after a give-up shutdown are no-ops.
		synchronized (lock) {
			if (!this.queue.isShutdown()) {

				// The size is captured only on the first attempt after a reset. Later attempts
				// compare against that first size, not against the previous attempt's size, so a
				// queue that grows and shrinks back to it counts as unchanged.
				if (this.initialQueueSize == -1) {
					this.initialQueueSize = this.queue.getSize();
				}
				// The counter is raised before the limits are checked, so the first call is tested
				// as attempt 1.
				this.recoverCount++;

				// A queue whose size has not changed is given up on from the 5th attempt on, one
				// that has changed from the 15th. For example, a queue stuck at 10 items through
				// five calls is shut down on the fifth instead of recovered.
				if (this.queue.getSize() == this.initialQueueSize) {
					// Example with a changed size: the first attempt sees 10 queued and the 15th
					// sees 12. Because 12 differs from 10 and the count reaches 15, the queue is
					// shut down without recovering.
					if (this.recoverCount >= 5) {
						Logger.error(2, "RecoverHSHAQueue", "Exit By Max Recover Times Strategy[Not Change].");
						this.queue.shutdown();
						return;
					}
				} else {
					if (this.recoverCount >= 15) {
						Logger.error(2, "RecoverHSHAQueue", "Exit By Max Recover Times Strategy[Change].");
						this.queue.shutdown();
						return;
					}
				}

				Logger.error(2, "RecoverHSHAQueue", "Times:" + this.recoverCount);
				this.queue.recover();
			}
		}
	}

	/**
	 * The recording methods below share one pattern. A new EventData gets its EventType, and the
	 * call's arguments go in order through the setArgs overload for their count. The slot order
	 * here must match the getArg reads in that type's case in dispatchEvent; here userNick becomes
	 * arg1 and the userParams array becomes arg2.
	 */
	public void updateUserAccount(String userNick, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.UPDATE_USER_ACCOUNT);
		event.setArgs2(userNick, userParams);
		this.enqueue(event);
	}

	/**
	 * Longitude and latitude go into arg2 and arg3, which dispatchEvent reads back with
	 * ValueUtils.getDouble, so their order here decides which is which on the PageTracker side.
	 */
	public void updateGPSInfo(String pageKeyOrPageName, double longitude, double latitude, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.UPDATE_GPS_INFO);
		event.setArgs4(pageKeyOrPageName, longitude, latitude, userParams);
		this.enqueue(event);
	}

	/**
	 * eventId travels as arg2 and is read back with ValueUtils.getInt; this form maps to
	 * PageTracker.trackEvent.
	 */
	public void commitEventWithCount(String page, int eventId) {
		EventData event = new EventData();
		event.setType(EventType.COMMIT_EVENT_2);
		event.setArgs2(page, eventId);
		this.enqueue(event);
	}
	
	public void commitEventWithValue(String page, int eventId, Object arg3) {
		EventData event = new EventData();
		event.setType(EventType.COMMIT_EVENT_3);
		event.setArgs3(page, eventId, arg3);
		this.enqueue(event);
	}
	
	public void commitEventWithValues2(String page, int eventId, Object arg3, Object arg4) {
		EventData event = new EventData();
		event.setType(EventType.COMMIT_EVENT_4);
		event.setArgs4(page, eventId, arg3, arg4);
		this.enqueue(event);
	}
	
	public void commitEventWithValues3(String page, int eventId, Object arg3, Object arg4, Object arg5) {
		EventData event = new EventData();
		event.setType(EventType.COMMIT_EVENT_5);
		event.setArgs5(page, eventId, arg3, arg4, arg5);
		this.enqueue(event);
	}
	
	public void commitEventWithValuesAndTags(String page, int eventId, Object arg3, Object arg4, Object arg5, String... others) {
		EventData event = new EventData();
		event.setType(EventType.COMMIT_EVENT_6);
		event.setArgs6(page, eventId, arg3, arg4, arg5, others);
		this.enqueue(event);
	}

	public void enterPage(String page, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.ENTER_PAGE_2);
		event.setArgs2(page, userParams);
		this.enqueue(event);
	}

	public void leavePage(String page, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.LEAVE_PAGE);
		event.setArgs2(page, userParams);
		this.enqueue(event);
	}

	/**
	 * Carries no arguments; its case in dispatchEvent issues a numeric command to the PageTracker.
	 */
	public void forceUpload() {
		EventData event = new EventData();
		event.setType(EventType.FORCE_UPLOAD);
		this.enqueue(event);
	}

	public void goBack() {
		EventData event = new EventData();
		event.setType(EventType.GO_BACK);
		this.enqueue(event);
	}

	/**
	 * sync is stored as arg3 and read back with ValueUtils.getBoolean; the long-click method below
	 * uses the same layout under its own type.
	 */
	public void commitClickEvent(String page, String ctrlName, boolean sync, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.CTRL_CLICKED_D_4);
		event.setArgs4(page, ctrlName, sync, userParams);
		this.enqueue(event);
	}

	public void commitLongClickEvent(String page, String ctrlName, boolean sync, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.CTRL_LONG_CLICKED_D_4);
		event.setArgs4(page, ctrlName, sync, userParams);
		this.enqueue(event);
	}

	/**
	 * itemIndex and sync sit one slot later than in the click methods and arrive as arg3 (getInt)
	 * and arg4 (getBoolean).
	 */
	public void commitItemSelectedEvent(String page, String listName, int itemIndex, boolean sync, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.ITEM_SELECTED_D_5);
		event.setArgs5(page, listName, itemIndex, sync, userParams);
		this.enqueue(event);
	}

	/**
	 * The three push methods differ only in EventType, which selects trackPushArrive,
	 * trackPushDisplay or trackPushView at dispatch.
	 */
	public void pushArrive(String module, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.PUSH_ARRIVE);
		event.setArgs2(module, userParams);
		this.enqueue(event);
	}

	public void pushDisplay(String module, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.PUSH_DISPLAY);
		event.setArgs2(module, userParams);
		this.enqueue(event);
	}

	public void pushView(String module, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.PUSH_VIEW);
		event.setArgs2(module, userParams);
		this.enqueue(event);
	}

	public void searchKeyword(String keyword, String type, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.SEARCH_KEYWORD);
		event.setArgs3(keyword, type, userParams);
		this.enqueue(event);
	}

	/**
	 * 可捕获到异常时调用
	 */
	public void commitException(Throwable throwable) {
		// The Throwable is the only argument and is cast back for reportCrash, which receives no
		// create time.
		EventData event = new EventData();
		event.setType(EventType.ON_CAUGH_EXCEPTION);
		event.setArg1(throwable);
		this.enqueue(event);
	}

	/**
	 * 分享事件
	 */
	public void share(String itemId, String shareMethod, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.SHARE);
		event.setArgs3(itemId, shareMethod, userParams);
		this.enqueue(event);
	}

	/**
	 * 用户注册
	 */
	public void userRegister(String monitorPoint, String... userParams) {
		EventData event = new EventData();
		event.setType(EventType.USER_REGISTER);
		event.setArgs2(monitorPoint, userParams);
		this.enqueue(event);
	}

	/**
	 * Null records are ignored. After shutdown, records are dropped without logging, so callers
	 * get no signal that an event was lost.
	 */
	private void enqueue(EventData event) {
		if (null == event) {
			return;
		}

		if (!this.queue.isShutdown()) {
			this.queue.add(event);
		}
	}

	/**
	 * Public as well as the queue callback, so a record can be dispatched directly. A null record
	 * returns before the recovery counters are reset. String[] slots are read with a plain cast,
	 * which matches records built by this class, since its varargs always arrive as String[].
	 */
	public void dispatchEvent(EventData event) {
		if (null == event) {
			return;
		}

		// Some cases, such as TRADE, DOWNLOAD_5, CREATE_PAGE and the KVS types, match types that
		// none of this class's recording methods create; they are reached only when such a record
		// is handed in from outside this class.
		switch (event.getType()) {
		case UPDATE_USER_ACCOUNT:
			this.dispatcher.updateUserAccount(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case UPDATE_GPS_INFO:
			this.dispatcher.updateGPSInfo(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getDouble(event.getArg2()),
					ValueUtils.getDouble(event.getArg3()), (String[]) event.getArg4());
			break;
		case COMMIT_EVENT_2:
			this.dispatcher.trackEvent(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getInt(event.getArg2()));
			break;
		case COMMIT_EVENT_3:
			this.dispatcher.trackEventWithArg1(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getInt(event.getArg2()),
					event.getArg3());
			break;
		case COMMIT_EVENT_4:
			this.dispatcher.trackEventWithArgs2(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getInt(event.getArg2()),
					event.getArg3(), event.getArg4());
			break;
		case COMMIT_EVENT_5:
			this.dispatcher.trackEventWithArgs3(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getInt(event.getArg2()),
					event.getArg3(), event.getArg4(), event.getArg5());
			break;
		case COMMIT_EVENT_6:
			this.dispatcher.trackEventObjects(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getInt(event.getArg2()),
					event.getArg3(), event.getArg4(), event.getArg5(), (String[]) event.getArg6());
			break;
		// The COMMIT_EVENT_D cases carry no page: the event id is arg1, and each later value sits
		// one slot lower than in the COMMIT_EVENT cases.
		case COMMIT_EVENT_D_1:
			this.dispatcher.trackEventNoPage(event.getCreateTime(), ValueUtils.getInt(event.getArg1()));
			break;
		case COMMIT_EVENT_D_2:
			this.dispatcher.trackEventNoPageArg1(event.getCreateTime(), ValueUtils.getInt(event.getArg1()) ,event.getArg2());
			break;
		case COMMIT_EVENT_D_3:
			this.dispatcher.trackEventNoPageArgs2(event.getCreateTime(), ValueUtils.getInt(event.getArg1()) ,event.getArg2(), event.getArg3());
			break;
		case COMMIT_EVENT_D_4:
			this.dispatcher.trackEventNoPageArgs3(event.getCreateTime(), ValueUtils.getInt(event.getArg1()) ,event.getArg2(), event.getArg3(), event.getArg4());
			break;
		case COMMIT_EVENT_D_5:
			this.dispatcher.trackEventNoPageKvs(event.getCreateTime(), ValueUtils.getInt(event.getArg1()) ,event.getArg2(), event.getArg3(), event.getArg4(), (String[]) event.getArg5());
			break;
		case TRADE:
			this.dispatcher.trackTrade(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case ENTER_PAGE_2:
			this.dispatcher.trackPage(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case ENTER_PAGE_3:
			this.dispatcher.trackPageEnter(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), (String[]) event.getArg3());
			break;
		case LEAVE_PAGE:
			this.dispatcher.trackPageLeave(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case DESTROY_PAGE:
			this.dispatcher.trackPageDestroy(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case CREATE_PAGE:
			this.dispatcher.trackPageInit(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()));
			break;
		case DOWNLOAD_5:
			this.dispatcher.trackDownload(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getLong(event.getArg3()), ValueUtils.getLong(event.getArg4()), ValueUtils.getBoolean(event.getArg5()));
			break;
		case DOWNLOAD_7:
			this.dispatcher.trackDownloadDetail(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getLong(event.getArg3()), ValueUtils.getLong(event.getArg4()), ValueUtils.getString(event.getArg5()), ValueUtils.getString(event.getArg6()), ValueUtils.getBoolean(event.getArg7()));
			break;
		case GO_BACK:
			this.dispatcher.goBack();
			break;
		case CTRL_CLICKED_Q_4:
			this.dispatcher.trackControlExpose(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getBoolean(event.getArg4()));
			break;
		case CTRL_CLICKED_Q_5:
			this.dispatcher.trackControlExposeKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getBoolean(event.getArg4()), (String[]) event.getArg5());
			break;
		case CTRL_CLICKED_D_3:
			this.dispatcher.trackControlClick(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getBoolean(event.getArg3()));
			break;
		case CTRL_CLICKED_D_4:
			this.dispatcher.trackControlClickKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getBoolean(event.getArg3()), (String[]) event.getArg4());
			break;
		case CTRL_LONG_CLICKED_Q_4:
			this.dispatcher.trackControlExposeOld(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getBoolean(event.getArg4()));
			break;
		case CTRL_LONG_CLICKED_Q_5:
			this.dispatcher.trackControlExposeOldKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getBoolean(event.getArg4()), (String[]) event.getArg5());
			break;
		case CTRL_LONG_CLICKED_D_3:
			this.dispatcher.trackControlClickOld(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getBoolean(event.getArg3()));
			break;
		case CTRL_LONG_CLICKED_D_4:
			this.dispatcher.trackControlClickOldKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getBoolean(event.getArg3()), (String[]) event.getArg4());
			break;
		case ITEM_SELECTED_Q_5:
			this.dispatcher.trackCustomExpose(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getInt(event.getArg4()), ValueUtils.getBoolean(event.getArg5()));
			break;
		case ITEM_SELECTED_Q_6:
			this.dispatcher.trackCustomExposeKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getString(event.getArg3()), ValueUtils.getInt(event.getArg4()), ValueUtils.getBoolean(event.getArg5()), (String[]) event.getArg6());
			break;
		case ITEM_SELECTED_D_4:
			this.dispatcher.trackCustomClick(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getInt(event.getArg3()), ValueUtils.getBoolean(event.getArg4()));
			break;
		case ITEM_SELECTED_D_5:
			this.dispatcher.trackCustomClickKvs(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), ValueUtils.getInt(event.getArg3()), ValueUtils.getBoolean(event.getArg4()), (String[]) event.getArg5());
			break;
		case PUSH_ARRIVE:
			this.dispatcher.trackPushArrive(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case PUSH_DISPLAY:
			this.dispatcher.trackPushDisplay(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case PUSH_VIEW:
			this.dispatcher.trackPushView(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case SEARCH_KEYWORD:
			this.dispatcher.searchKeyword(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), (String[]) event.getArg3());
			break;
		case ON_CAUGH_EXCEPTION:
			this.dispatcher.reportCrash((Throwable)event.getArg1());
			break;
		case SHARE:
			this.dispatcher.trackWeiboShare(event.getCreateTime(), ValueUtils.getString(event.getArg1()), ValueUtils.getString(event.getArg2()), (String[]) event.getArg3());
			break;
		case USER_REGISTER:
			this.dispatcher.userRegister(event.getCreateTime(), ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		// The KVS cases pass no create time, and PUT_KVS hands arg2 over uncast as a single value.
		case KEEP_KVS:
			this.dispatcher.setPageProperties(ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case UNKEEP_KVS:
			this.dispatcher.updatePageProperties(ValueUtils.getString(event.getArg1()), (String[]) event.getArg2());
			break;
		case PUT_KVS:
			this.dispatcher.setPageProperty(ValueUtils.getString(event.getArg1()), event.getArg2());
			break;
		case FORCE_UPLOAD:
			this.dispatcher.executeCommand(7);
			break;
		// Unknown types are ignored but still reach the counter reset below.
		default:
			break;
		}

		// 成功一次，则重置为缺省值。
		this.initialQueueSize = -1;
		// Runs after any case, including default, but is skipped if a PageTracker call throws, in
		// which case the recovery count keeps growing.
		this.recoverCount = 0;
	}

	/**
	 * Calls made on the returned PageTracker run on the caller's thread, outside the queue's
	 * ordering.
	 */
	public PageTracker getDispatcher() {
		return this.dispatcher;
	}

	/**
	 * Unlike drainAndStop, this neither drains nor takes lock. The size is read after shutdown, so
	 * records still queued at that point are only counted in an error log.
	 */
	public void shutdown() {
		if (!this.queue.isShutdown()) {
			this.queue.shutdown();

			int size = this.queue.getSize();
			if (size > 0) {
				Logger.error(1, "Buried event is not dispatched.",
						"(Size:" + size + ")Please be attention and check(Whether uninitialized).");
			}
		}
	}

}
