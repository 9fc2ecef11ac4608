/*
 * Downloads and installs a newer package as a chain of steps spread over two worker threads and a
 * handler on the main thread. After the task completes, onPostExecute creates the handler and
 * starts a thread that reads the Content-Length of apkUrl. A positive length opens a notice
 * dialog, whose download button opens a progress dialog that starts a second thread streaming the
 * body into the app's files directory, and the end of the stream launches the installer. Worker
 * threads report by message codes, storing failure texts in fields first, and declining,
 * cancelling or confirming a failure calls AndroidClass.exitCallBack(false).
 */
package com.welnotor.huayangyeye.qihoo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateManager extends AsyncTask<Integer, Integer, String>
{
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	/* 显示下载对话框 */
	private static final int Down_ShowDownload = 3;
	/* 显示更新失败对话框 */
	private static final int Down_ShowFailed = 4;
	/* 显示更新通知对话框 */
	private static final int Down_ShowNotice = 5;
	
	private Context mContext;
	/* 提示语 */
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	/* 返回的安装包url */
	public String apkUrl = "";
	/* 下载包保存路径: 应用私有目录, 其他应用不能替换安装包 */
	private final String savePath;
	/* 下载包文件 */
	private final String saveFileName;
	/* 进度条 */
	private ProgressBar mProgress;
	/* 进度文本 */
	private TextView mTextView;
	
	private int progress;

	private Thread downLoadThread;

	private boolean interceptFlag = false;

	private Handler mHandler = null;

	// 获取文件大小线程
	private Thread getFileSizeThread;
	
	public long mDownloadSize = 0;
	public long mFileSize = 0;
	
	//显示下载进度的对话框
	private Dialog downloadDialog;
	//显示获取文件信息的对话框 
	private Dialog noticeDialog;
	//显示更新错误的对话框
	private Dialog failedDialog;
	//保存错误标题信息
	private String mFailedTitle = null;
	//保存错误信息
	private String mFailedMsg = null;
	
	DecimalFormat mDec;
	
	/**
	 * The package is always saved under the same file name inside getFilesDir(), so each download
	 * overwrites the previous one.
	 */
	public UpdateManager(Context context,String url)
	{
		Log.v("UpdateManager","UpdateManager()");
		this.mContext = context;
		this.apkUrl = url;
		this.savePath = context.getFilesDir() + "/";
		this.saveFileName = savePath + "UpdateDemoRelease.apk";
		Log.v("UpdateManager","UpdateManager()-end()");
	}
	
	@Override
	protected void onPreExecute() {
		Log.v("UpdateManager", "onPreExecute");
		super.onPreExecute();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		Log.v("UpdateManager", "onPostExecute");  
		// onPostExecute runs on the main thread, so the handler created here is bound to the main
		// Looper. It must exist before the size thread starts, because that thread posts to it.
		createHandler();
		GetFileSize();
        super.onPostExecute(result);
	}

	@Override
	protected String doInBackground(Integer... arg0) {  
		// No background work is done here, so executing the task leads straight to onPostExecute.
		return null;
    }
	
	public void createHandler()
	{
		Log.v("UpdateManager", "createHandler");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 正在下载
				case UpdateManager.DOWN_UPDATE:

					// Below 1 MiB the downloaded amount is shown in K, and above it in M, always
					// against the total in M. For example, 524288 of 2097152 bytes shows 512K/2M.
					if (mDownloadSize < 1024*1024 ) {
						mTextView.setText("进度:" + mDec.format(mDownloadSize/1024.0) + "K/"
								+ mDec.format(mFileSize/(1024.0*1024)) + "M");
					} else {
						mTextView.setText("进度:" + mDec.format(mDownloadSize/(1024.0*1024)) + "M/"
								+ mDec.format(mFileSize/(1024.0*1024)) + "M");
					}
					mProgress.setProgress(progress);
					break;
				// 下载完成
				case UpdateManager.DOWN_OVER:
					installApk();
					break;
				// 显示下载对话框
				case Down_ShowDownload:
					showDownloadDialog();
					break;
				case Down_ShowFailed:
					showFailedDialog();
					break;
				case Down_ShowNotice:
					showNoticeDialog();
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void showNoticeDialog()
	{
		Log.v("UpdateManager", "showNoticeDialog");
		Log.v("UpdateManager", "GetFileSize suc");
		// mDec is created only here, and the download dialog and progress messages use it, so this
		// dialog must come first.
		if( mDec == null ) 
			mDec = new DecimalFormat("#.#");
		
		Log.e("UpdateManager", "showNoticeDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("游戏版本更新");

		// For example, 3670016 bytes shows as 3.5M with the one-decimal format.
		builder.setMessage("文件大小:" + mDec.format(mFileSize/(1024.0*1024)) + "M");

		// 下载更新
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				mHandler.sendEmptyMessage(Down_ShowDownload);
			}
		});
		// 以后更新
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 通知失败回调
				AndroidClass.exitCallBack(false);
			}
		});
		Log.v("UpdateManager", "noticeDialog.show");
		builder.setCancelable(false);
		noticeDialog = builder.create();
		noticeDialog.show();
	}
	
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("游戏版本更新");

		// 进度条布局
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mTextView = (TextView) v.findViewById(R.id.progress_text);
		// The downloaded part shows as dashes until the first progress message arrives.
		mTextView.setText("进度："+"--"+"/"+mDec.format(mFileSize/(1024.0*1024)) + "M");
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				interceptFlag = true;

				// 通知失败回调
				AndroidClass.exitCallBack(false);
			}
		});
		downloadDialog = builder.create();
		downloadDialog.setCancelable(false);
		// The views are found before the download thread starts, so mTextView and mProgress are
		// set before any progress message can use them.
		downloadDialog.show();
		// 下载文件
		downloadApk();
	}
	
	private void showFailedDialog()
	{
		Log.v("UpdateManager", "showFailedDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The title and message were stored by a worker thread just before it sent the failure
		// code.
		builder.setTitle(mFailedTitle);
		builder.setMessage(mFailedMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AndroidClass.exitCallBack(false);
				dialog.dismiss();
			}
		});
		failedDialog = builder.create();
		failedDialog.setCancelable(false);
		failedDialog.show();
	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		downLoadThread = new Thread(mDownApkRunnable);
		downLoadThread.start();
	}
	
	/**
	 * 获取文件大小
	 */
	private void GetFileSize() {
		getFileSizeThread = new Thread(mGetFileSizeRunnable);
		getFileSizeThread.start();
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		// If the download did not produce the file, nothing is launched.
		if (!apkfile.exists()) {
			return;
		}
		// 安装程序须能读取安装包
		apkfile.setReadable(true, false);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the activity start from a context that is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	// 获取文件大小
	private Runnable mGetFileSizeRunnable = new Runnable() {
		public void run() {
			Log.v("UpdateManager", "GetFileSize");
			int status = -1;
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			// Both connecting and waiting for data give up after 5 seconds, which surfaces as an
			// IOException and the network-error dialog.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpGet get = new HttpGet(apkUrl);
			try {
				Log.v("UpdateManager", "Try");
				// A full GET is sent, but only the headers are read before the connection manager
				// is shut down.
				HttpResponse response = client.execute(get);
				status = response.getStatusLine().getStatusCode();
				if ( status == HttpStatus.SC_OK)
				{
					Log.v("UpdateManager", "getStatusCode");
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					Log.v("UpdateManager", "length "+length);

					// Content-Length is negative when the server does not send it, so a reply of
					// unknown length is treated like a missing file.
					if( length > 0 )
					{
						mFileSize = length;
						mHandler.sendEmptyMessage(Down_ShowNotice);
					}
					else
					{
						mFailedTitle = "更新失败";
						mFailedMsg = "文件不存在";
						mHandler.sendEmptyMessage(Down_ShowFailed);
					}
				}
				else
				{
					Log.v("UpdateManager", "getStatusCode failed");
					mFailedTitle = "更新失败";
					mFailedMsg = "错误代码:" + status;
					mHandler.sendEmptyMessage(Down_ShowFailed);
				}
					
			} catch (MalformedURLException e) {
				// MalformedURLException is caught before IOException, so it is only printed and
				// this thread sends no message.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mFailedTitle = "更新失败";
				mFailedMsg = "网络错误";
				mHandler.sendEmptyMessage(Down_ShowFailed);
			}
			client.getConnectionManager().shutdown();
		}
	};

	// 下载文件
	private Runnable mDownApkRunnable = new Runnable() {
		@SuppressWarnings("resource")
		public void run() {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(apkUrl);
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			FileOutputStream fos = null;
			try {
				HttpResponse response = client.execute(get);
				int status = response.getStatusLine().getStatusCode();
				Log.v("UpdateManager - StatusCode", "" + status);
				// A non-200 reply dismisses the progress dialog and reports the code, and the
				// failure dialog's OK button then calls the exit callback.
				if (status != HttpStatus.SC_OK) {
					downloadDialog.dismiss();
					mFailedTitle = "更新失败";
					mFailedMsg = "错误代码:" + status;
					mHandler.sendEmptyMessage(Down_ShowFailed);
					return;
				}
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
					Log.v("UpdateManager", "mkdir");
				}

				File apkFile = new File(saveFileName);
				// FileOutputStream truncates any earlier download with the same name.
				fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					// read returns -1 at the end of the stream. That value is kept out of the
					// total but still triggers one last progress update below.
					if (numread > 0) mDownloadSize += numread;
					
					// 更新进度
					progress = (int) (((float) mDownloadSize / mFileSize) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// The end of the stream sends DOWN_OVER, so the main thread launches the
					// installer.
					if (numread == -1) {
						// 下载完成
						mHandler.sendEmptyMessage(DOWN_OVER);
						Log.v("UpdateManager", "DOWN_OVER");
						break;
					}
					// The flag is checked after each chunk is written, so a cancel stops within
					// one 1 KB read and sends no DOWN_OVER.
					fos.write(buf, 0, numread);
					// 用户取消下载
					if (interceptFlag)
						break;
				}// end of while
				
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// After a user cancel, the flag suppresses the failure dialog, because the cancel
				// button has already called the exit callback.
				e.printStackTrace();
				// 用户已取消时不再提示
				if (!interceptFlag) {
					downloadDialog.dismiss();
					mFailedTitle = "更新失败";
					mFailedMsg = "网络错误";
					mHandler.sendEmptyMessage(Down_ShowFailed);
				}
			} finally {
				// fos may already be closed by the normal path, and closing it a second time has
				// no effect.
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 关闭网络连接
				client.getConnectionManager().shutdown();
			}
		}// end of run
	};
}
