/*
 * Turns tracked events into pipe-delimited trace records, gives each one a sequence index, drops
 * quick repeats and writes the rest as UTF-8 bytes to the context's data buffer. logEvent is the
 * entry point: when tracking is enabled and the event id is neither 2003 nor 2004, writeTrace
 * builds the body with buildRecord, adds time fields with formatRecord, then compares it with the
 * previous record. The index is loaded lazily from the common store under R_IDX and written back
 * from buildRecord at most every ten seconds, and on destroy. lastContent and lastRecordTime carry
 * the previous record's state between calls for the duplicate check.
 */
package com.ut.engine;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.ut.android.utils.CommonUtils;
import org.ut.android.utils.StringUtils;

import com.ut.core.BaseTracker;
import com.ut.engine.storage.KeyValueStore;
import com.ut.module.util.ContentFormatter;

public class TraceWriter extends BaseTracker {
	
	/**
	 * Body of the previous record, cut before "dep=", so the depth and index do not affect the
	 * duplicate comparison.
	 */
	private String lastContent = "";
	private long lastRecordTime = 0;
	private long lastSaveTime = System.currentTimeMillis();
	/**
	 * -1 means the index has not yet been read from the store.
	 */
	private long recordIndex = -1;
	
	public TraceWriter(TrackerContext trackerCxt) {
		super(trackerCxt);
	}

	/**
	 * Stores the current index so that a later instance continues counting from it.
	 */
	public void destroy(){
		KeyValueStore store = trackerContext.getStorageManager().getCommonStore();
		if(store != null){
			store.putLong("R_IDX", recordIndex);
			store.commit();
		}
		lastSaveTime = System.currentTimeMillis();		
	}
	
	
	/**
	 * Example: page "Home", event 2001, args "a","b","c", params "x=1","y=2", depth 3 and index 7
	 * give "Home||2001||a||b||c||x=1,y=2,dep=3,idx=7", and the index becomes 8; with no params the
	 * tail is "c||dep=3,idx=7".
	 */
	private String buildRecord(long depth, String pageName, int eventId, String arg1, String arg2, String arg3, String... param){
		StringBuffer resultBuffer = new StringBuffer(200);
		resultBuffer.append(pageName).append("||").append(eventId).append("||").append(arg1).append("||").append(arg2).append("||").append(arg3).append("||");
		if(param != null && param.length > 0){
			for(int i = 0; i < param.length; i++ ){
				if(i != 0){
					resultBuffer.append(",");
				}
				resultBuffer.append(param[i]);
			}
			resultBuffer.append(",").append("dep=").append(depth);
		}else{
			resultBuffer.append("dep=").append(depth);
		}
		// If the store is missing, the index stays -1, so that record gets idx=-1 and counting
		// continues from 0.
		if(recordIndex == -1){
			KeyValueStore store = trackerContext.getStorageManager().getCommonStore();
			if(store != null){
				recordIndex = store.getLong("R_IDX");
			}
		}
		resultBuffer.append(",").append("idx=").append(recordIndex);
		recordIndex++;
		// When the counter reaches Long.MAX_VALUE, the stored index is set to 0 and committed.
		if(recordIndex == Long.MAX_VALUE){
			KeyValueStore store = trackerContext.getStorageManager().getCommonStore();
			if(store != null){
				store.putLong("R_IDX", 0);
				store.commit();
			}
		}
		// Limits commits to at most one per ten seconds of record building rather than one per
		// record.
		long now = System.currentTimeMillis();
		if(now - lastSaveTime > 10 * 1000){
			KeyValueStore store = trackerContext.getStorageManager().getCommonStore();
			if(store != null){
				store.putLong("R_IDX", recordIndex);
				store.commit();
			}
			lastSaveTime = System.currentTimeMillis();
		}
		return resultBuffer.toString();
	}
	
	
	/**
	 * Produces "formattedDate||millis||body"; without CommonUtils it returns "", which writeTrace
	 * then refuses to write.
	 */
	private String formatRecord(Date time, String content){		
		CommonUtils cu = trackerContext.getCommonUtils();
		String result = "";
		if(cu != null) {
			String logTime = cu.formatDate(time);
			long millisecond = cu.toMillis(time);
			StringBuffer resultBuffer = new StringBuffer(200);
			resultBuffer.append(logTime).append("||").append(millisecond).append("||").append(content);
			result = resultBuffer.toString();
		}
		return result;
	}
	
	
	private void writeTrace(Date time, long depth, String pageName, int eventId, String arg1, String arg2, String arg3, String... param){
		String resultStr = buildRecord(depth, pageName, eventId, arg1, arg2, arg3, param);
		String content = formatRecord(time, resultStr);
		// lastIndexOf finds the appended "dep=" even if a parameter contains the same text,
		// because the appended one is always last.
		String record = resultStr.substring(0, resultStr.lastIndexOf("dep="));  //比较时不含深度和记录序号
		// Seeds the time on the first call so that the window check below has a reference point.
		if(lastRecordTime == 0){
			lastRecordTime = time.getTime();
		}
		
		// Example: the same body at 1000 ms and again at 1050 ms is skipped because 50 < 100; the
		// time is still updated on a skip, so a run of repeats, each within 100 ms of the one
		// before, keeps being dropped.
		if(lastRecordTime > 0 && time.getTime() - lastRecordTime < 100L && lastContent.equals(record)){  //100毫秒内与上一条相同的记录不再写入
			String logHeader = "TraceContent(X)";
			if(trackerContext.getAppInfo().needFormatLog()){
				Logger.verbose(1, logHeader, ContentFormatter.format(content));
			}else{
				Logger.verbose(1, logHeader, content);
			}
			recordIndex--;  //未写入的记录不占用序号
			lastRecordTime = time.getTime();
		}else{
			// Content starting with "||" means the formatted date was empty; lastContent is
			// updated even when nothing is written.
			if(!StringUtils.isEmpty(content) && !content.startsWith("||")){
				byte[] writeBytes = encodeContent(eventId, content);
				if(writeBytes != null){
					String logHeader = "TraceContent(√)";
					if(trackerContext.getAppInfo().needFormatLog()){
						Logger.verbose(1, logHeader, ContentFormatter.format(content));
					}else{
						Logger.verbose(1, logHeader, content);
					}
					trackerContext.getDataBuffer().write(writeBytes);
				}
			}
			lastContent = record;
			lastRecordTime = time.getTime();
		}
	}
	
	
	/**
	 * While the refresh flag is set and an upload target exists, each written event switches the
	 * gateway to that target and asks the uploader to flush with argument 5; the flag is not
	 * cleared here.
	 */
	public void logEvent(Date time, long depth, String pageName, int eventId, String arg1, String arg2, String arg3, String... param) {
		if(trackerContext.getConfig().isEnabled()){
			if(eventId != 2003 && eventId != 2004){
				writeTrace(time, depth, pageName, eventId, arg1, arg2, arg3, param);//写日志
				if(trackerContext.getConfig().isNeedsRefresh()){
					String uploadTarget = trackerContext.getConfig().getUploadTarget();
					if(!StringUtils.isEmpty(uploadTarget)){
						trackerContext.getConfig().setGatewayUrl(uploadTarget);
						trackerContext.getUploader().flushBuffer(5);
					}
				}
			}
		}
	}
		
	/**
	 * Returns null for empty content, which makes writeTrace skip the buffer write.
	 */
	private byte[] encodeContent(int eventId, String content) {
		byte[] result = null;
		if(StringUtils.isEmpty(content)){
			return result;
		}
		result = getUtf8Bytes(content);
		return result;
	}
	
	private byte[] getUtf8Bytes(String content){
		byte[] result = null;
		if(!StringUtils.isEmpty(content)){
			try {
				result = content.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
}
