/*
 * Collects tracking records in memory, packs them with one pending block into a compressed,
 * sequence-numbered packet, and hands the text-encoded packet to the data collector on a chosen
 * channel. write adds a record with a 2-byte length prefix and, when the rate limiter trips,
 * flushes on channel 5 and starts an upload. write also saves a snapshot packet under "TSBuffer"
 * from time to time. Once the tracker has started, it dispatches a previously saved snapshot on
 * channel 3, and does this only once. The rpSeq counter is read from the common store in the
 * constructor and written back in destroy.
 */
package com.ut.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.ut.android.utils.IntUtils;
import org.ut.android.utils.NDKUtils;
import org.ut.android.utils.ShortUtils;
import org.ut.android.utils.StringUtils;
import org.ut.codec.TextCodec;

import com.ut.core.BaseTracker;
import com.ut.engine.storage.KeyValueStore;
import com.ut.module.data.RateLimiter;

public class DataBuffer extends BaseTracker {

	/**
	 * Twelve zero bytes written between the packet header fields and the compressed body.
	 */
	private static final byte[] padding = new byte[12];
	/**
	 * Holds the records from write, each stored as a 2-byte length followed by its bytes; it is
	 * reset after a successful flush.
	 */
	private ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream(25600);
	/**
	 * Holds only the most recent block passed to appendPending; a new block replaces the old one
	 * after the old one has been flushed.
	 */
	private ByteArrayOutputStream pendingBuffer = new ByteArrayOutputStream(2048);
	private RateLimiter rateLimiter = new RateLimiter(25600.0D, 0.3D, 60000);

	/**
	 * Passed as the last argument of the NDKUtils.Compress call in buildPacket.
	 */
	private int compressKey = 27674;
	private long lastWriteTime = System.currentTimeMillis();
	/**
	 * Set right after restoreFromBuffer runs, so this instance dispatches the saved snapshot at
	 * most once.
	 */
	private boolean restored = false;
	/**
	 * Sequence number written into each packet header; it is loaded from "RPSeq" in the
	 * constructor and saved back in destroy.
	 */
	private int rpSeq = 0;
	/**
	 * Counts the records in memoryBuffer; write resets it when it finds the buffer empty, because
	 * the flush paths reset the buffer but not this count.
	 */
	private int recordCount = 0;

	/**
	 * 构造方法
	 * @param trackerContext TrackContext对象
	 */
	public DataBuffer(TrackerContext trackerContext) {

		super(trackerContext);

		KeyValueStore store = trackerContext.getStorageManager().getCommonStore();

		if (null != store) {
			this.rpSeq = store.getInt("RPSeq");
		}

	}

	/**
	 * 重置限流器
	 */
	public void resetRateLimiter() {

		// Replaces the limiter, so whatever it had counted is dropped; the new limiter differs
		// from the initial one only in its second argument.
		rateLimiter = new RateLimiter(25600.0D, 0.1D, 60000);

	}

	/**
	 * 释放对象
	 */
	public synchronized void destroy() {

		// Nothing is saved while rpSeq is still zero; otherwise the snapshot is dropped and the
		// counter is kept for the next constructor.
		if (this.rpSeq != 0) {
			KeyValueStore store = trackerContext.getStorageManager().getCommonStore();
			if (null != store) {
				store.remove("TSBuffer");
				store.putInt("RPSeq", this.rpSeq);
				store.commit();
			}
		}

	}

	private synchronized void restoreFromBuffer() {

		String str = "";
		KeyValueStore store = trackerContext.getStorageManager().getCommonStore();

		if (null != store) {
			str = store.getString("TSBuffer");
		}

		if (!StringUtils.isEmpty(str)) {
			// The snapshot is decoded and re-encoded before it is dispatched on channel 3, and a
			// null or empty result is skipped; the stored value is not removed here.
			byte[] bytes = TextCodec.decode(str);

			if (null != bytes && bytes.length > 0) {
				this.trackerContext.getDataCollector().dispatch(3, TextCodec.encode(bytes));
				Logger.info(2, "RecoverFromXMLBuffer", "Size:" + bytes.length);
			}
		}

	}

	/**
	 * 写入session数据
	 */
	synchronized void flushSession() {

		// Session data is appended only while the config reports closed, and appendPending may
		// then flush the older pending block first.
		if (trackerContext.getConfig().isClosed()) {
			String str = trackerContext.getSessionManager().buildSessionData();
			if (!StringUtils.isEmpty(str)) {
				Logger.info(2, "SessionData", str);

				try {
					appendPending(str.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 追加待发送数据
	 */
	synchronized boolean appendPending(byte[] data) {

		// Returns false for null or empty data; with no pending block the data is simply appended.
		if ((data != null) && (data.length > 0)) {
			int pendingSize = pendingBuffer.size();

			if (pendingSize > 0) {
				// When both buffers hold data, the old pending block is first sent on channel 5
				// with memoryBuffer and then replaced; memoryBuffer is cleared only if that send
				// succeeded, so unsent records stay for the next packet.
				if (memoryBuffer.size() > 0) {
					boolean result = true;
					boolean flushed = flushToChannel(5);
					pendingBuffer.reset();
					try {
						pendingBuffer.write(data);
					} catch (IOException e) {
						e.printStackTrace();
						trackerContext.getExecProxy().commitException(e);
						result = false;
					}
					if (flushed) {
						memoryBuffer.reset();
					}
					return result;
				}

				pendingBuffer.reset();
				try {
					pendingBuffer.write(data);
					return true;
				} catch (IOException e1) {
					e1.printStackTrace();
					trackerContext.getExecProxy().commitException(e1);
					return false;
				}
			}

			try {
				pendingBuffer.write(data);
				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
				trackerContext.getExecProxy().commitException(e1);
			}
		}

		return false;
	}

	public synchronized void flush(int channel) {

		// buildPacket needs both buffers to be non-empty, so when either is empty nothing is
		// dispatched and memoryBuffer is kept.
		if (flushToChannel(channel)) {
			memoryBuffer.reset();
			Logger.info(2, "Flush", "Success");
		}

	}

	synchronized void write(byte[] data) {
		if ((data == null) || (data.length <= 0)) {
			return;
		}

		// The length is cast to short, so the 2-byte prefix keeps only the low 16 bits of lengths
		// above 32767.
		short len = (short) data.length;
		// The limiter is given the buffer size this record would produce; a 100-byte record with
		// 300 bytes already buffered adds 404.
		this.rateLimiter.add(4 + len + memoryBuffer.size());

		if (rateLimiter.isOverLimit()) {
			// Over the limit, the buffered records go out on channel 5 before the new one is
			// added; on success the snapshot is also deleted, since it would repeat those records,
			// and an upload is started.
			if (flushToChannel(5)) {
				this.memoryBuffer.reset();
				KeyValueStore store = trackerContext.getStorageManager().getCommonStore();

				if (null != store) {
					store.remove("TSBuffer");
					store.commit();
				}

				this.trackerContext.getUploader().startUpload();
			}
		}

		byte[] recordSize = ShortUtils.toBytes(len);

		if (memoryBuffer.size() == 0) {
			recordCount = 0;
		}

		memoryBuffer.write(recordSize, 0, 2);
		memoryBuffer.write(data, 0, data.length);
		recordCount += 1;

		if ((this.trackerContext.isStarted()) && (!this.restored)) {
			restoreFromBuffer();
			restored = true;
		}

		// 定期把内存缓冲写入持久化存储
		if ((this.trackerContext.getConfig().isReady()) || (System.currentTimeMillis() - this.lastWriteTime > 10000)) {
			// Built in snapshot mode so rpSeq does not advance; the saved packet carries the
			// number that the next flushed packet will use.
			byte[] packet = buildPacket(true);
			if ((packet != null) && (packet.length > 0)) {
				String str = TextCodec.encode(packet);

				if (!StringUtils.isEmpty(str)) {
					KeyValueStore store = trackerContext.getStorageManager().getCommonStore();

					if (null != store) {
						store.putString("TSBuffer", str);
						store.commit();
					}

					Logger.info(2, "WriteBuffer", String.format("Write Memory Buffer Into XML Buffer(%d:%d)", packet.length, this.pendingBuffer.size() + this.memoryBuffer.size()));
				}
			}

			this.lastWriteTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns true only when a packet was built and its encoded text is non-empty; the caller
	 * resets memoryBuffer, not this method.
	 */
	private boolean flushToChannel(int channel) {

		boolean flag = false;
		byte[] packet = buildPacket(false);

		if ((packet != null) && (packet.length > 0)) {
			String str = TextCodec.encode(packet);

			if (!StringUtils.isEmpty(str)) {
				this.trackerContext.getDataCollector().dispatch(channel, str);
				flag = true;
			}
		}

		return flag;

	}

	/**
	 * Packet layout is rpSeq, compressed length, uncompressed length, record count, padding, then
	 * the compressed bytes. Returns null unless both buffers hold data, and also when compression
	 * returns null or anything throws.
	 */
	private synchronized byte[] buildPacket(boolean snapshot) {

		byte[] result = null;
		short pendingLength;
		short memoryLength;

		pendingLength = (short) pendingBuffer.size();
		memoryLength = (short) memoryBuffer.size();

		ByteArrayOutputStream out;

		if ((pendingLength > 0) && (memoryLength > 0)) {

			out = null;

			try {
				out = new ByteArrayOutputStream();
				byte[] pendingSizeBytes = ShortUtils.toBytes(pendingLength);

				out.write(pendingSizeBytes);
				out.write(pendingBuffer.toByteArray());
				out.write(memoryBuffer.toByteArray());

				// The uncompressed length is the size prefix plus both buffers: 100 pending and
				// 300 memory bytes give 402, and Compress reads that many bytes from the start of
				// packData.
				short totalRecordSize = (short) (pendingLength + memoryLength + 2);
				byte[] packData = out.toByteArray();
				byte[] compressData = NDKUtils.Compress(packData, 0, totalRecordSize, compressKey);
				if (compressData != null) {
					out.reset();

					Logger.info(2, "RPSeq", this.rpSeq);

					// Read before the increment, so a flushed packet carries the current rpSeq and
					// the next packet gets that value plus one.
					byte[] rpSeqBytes = IntUtils.getBytes(this.rpSeq);

					if (!snapshot) {
						rpSeq += 1;
					}

					out.write(rpSeqBytes);

					byte[] lengthBytes = ShortUtils.toBytes((short) compressData.length);

					out.write(lengthBytes);
					out.write(ShortUtils.toBytes(totalRecordSize));
					out.write(ShortUtils.toBytes((short) recordCount));
					out.write(padding);
					out.write(compressData);
					result = out.toByteArray();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		return result;

	}

}
