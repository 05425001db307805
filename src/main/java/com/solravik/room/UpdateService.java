/*
 * Checks for a new app version in the background each time the service is started, then saves the
 * App event, share and daily pay/hour data through BaseFunction on the main thread. If the check
 * reports an update, a system-alert dialog offers it; otherwise the service stops itself.
 * Accepting hands App.updateUrl to a browser activity, and cancelling while App.force is "yes"
 * shuts the app down through exit(). A second path runs showNotification, then downloadTheFile,
 * then doDownloadTheFile on a worker thread, which streams the file to a temp file. The worker
 * posts progress to the handler, which redraws an ongoing notification and opens the file and
 * stops the service at 100%.
 */
package com.solravik.room;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.net.SolravikUpdateNet;
import com.solravik.util.BaseFunction;
import com.solravik.util.EventHandler;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	/**
	 * Initialised to the service itself; used as the Context for the dialog, the notifications and
	 * the BaseFunction saves.
	 */
	private Context mContext = this;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Holds the last path passed to downloadTheFile, so a repeated path can be detected there.
	 */
	private String currentFilePath = "";// 限制点击两次
	/**
	 * Lower-cased text after the last '.' of App.updateUrl, used as the temp file suffix.
	 */
	private String fileEx = ""; // 文件扩展名
	/**
	 * Text between the last '/' and the last '.' of App.updateUrl, used as the temp file prefix.
	 */
	private String fileNa = ""; // 文件名
	/**
	 * Written by the download worker and read by the handler when progress reaches 100%.
	 */
	private File myTempFile;
	/**
	 * Set in doInBackground and read in onPostExecute; if the check throws, it keeps its previous
	 * value, false on the first run.
	 */
	private boolean update = false;
	/**
	 * One id is shared by the progress notification, the completion notification and the cancel in
	 * onDestroy.
	 */
	private static final int NOTIFY_ID = 0;// ID

	@Override
	public void onCreate() {
		super.onCreate();
		// 获得系统服务，用于启动通知
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it has no binder.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command launches a fresh check task.
		new UpdateTask().execute();
		return super.onStartCommand(intent, flags, startId);
	}

	class UpdateTask extends AsyncTask<Void, Integer, String> {
		SolravikUpdateNet updateNet;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			updateNet = SolravikUpdateNet.getInstance();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// app version
				update = updateNet.update();
			} catch (Exception e) {
				Utility.log(TAG, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// the default data be saved in Local
			BaseFunction.SaveEvents(mContext, App.myEvents);
			BaseFunction.SaveEventsInfo(mContext, App.myEventsInfo);
			BaseFunction.SaveShareInfo(mContext, App.myShareInfo);

			BaseFunction.SaveOnDayPay(mContext, App.onDayPay);
			BaseFunction.SaveOnDayHour(mContext, App.onDayHour);

			if (update) {
				showUpdataDialog();
			} else {
				stopSelf();
			}
		}
	}

	private void showUpdataDialog() {
		View view = View.inflate(mContext, R.layout.update_dialog, null);
		Button update_ok = (Button) view.findViewById(R.id.update_ok);
		Button update_cancel = (Button) view.findViewById(R.id.update_cancel);
		TextView alertContent = (TextView) view.findViewById(R.id.alertContent);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		// The dialog is owned by a Service, which has no activity window token, so it needs a
		// system window type to be shown.
		dialog.getWindow().setType(
				android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		// The attributes are read after show() so the width override applies to the displayed
		// window. For example, a 1080x1920 portrait display gets width 1080, and a 1920x1080
		// landscape display gets 960.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display.getHeight() > display.getWidth()) {// 如果当前屏幕是竖屏
			lp.width = (int) (display.getWidth() * 1.0);
		} else {// 如果当前屏幕是横屏
			lp.width = (int) (display.getWidth() * 0.5);
		}
		dialog.getWindow().setAttributes(lp);

		alertContent.setText(App.tips);
		// dialog is not canceled even if you click any where.
		Utility.allowDialogDismissed(dialog, false);
		update_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utility.allowDialogDismissed(dialog, true);
				// App.force must be non-null here; the dialog is dismissed whether or not exit()
				// runs.
				if (App.force.equals("yes")) {
					exit();
				}
				dialog.dismiss();
			}
		});

		update_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dialog can be canceled.
				Utility.allowDialogDismissed(dialog, true);
				dialog.dismiss();
				downApk(App.updateUrl);
			}
		});
	}

	private void exit() {
		// Stops the service, sets App.checkVersion and deletes the cache and the APK, then
		// finishes every activity tracked by ScreenManager. The map manager is destroyed and its
		// reference cleared so later null checks see it gone.
		stopSelf();
		App.checkVersion = true;
		App.deleteCacheFile();
		App.delAPK();
		ScreenManager.getScreenManager().exitAllActivity();
		if (App.mBMapMan != null) {
			App.mBMapMan.destroy();
			App.mBMapMan = null;
		}
	}

	/**
	 * let the browser open the url:xxx.apk and then download the apk.
	 * 
	 * @param url
	 */
	private void downApk(String url) {
		Utility.log(TAG + "_downApk", url);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		// Pinning the stock browser component throws ActivityNotFoundException when that browser
		// is absent, which the catch below handles.
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no stock browser: any app that views the link
			startActivity(intent.setComponent(null));
		}
	}

	/**
	 * The notification has to be posted before the download starts, because the handler writes
	 * into mNotification.contentView as soon as progress messages arrive.
	 */
	private void showNotification() {
		int icon = R.drawable.solravik_logo;
		CharSequence tickerText = getString(R.string.begin_to_download);
		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);
		// The ongoing flag keeps the notification from being swiped away until the handler
		// switches it to auto-cancel at 100%.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		// 同时也设置了通知的显示内容和点击时交给PendingIntent处理，
		// 但是它没有被启动，直到用户下拉通知抽屉打开通知项。

		// 程序使用RemoteViews来描述下载进度
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.update);

		// 为Notification设置显示的View
		mNotification.contentView = contentView;

		Intent flag = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				flag, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.contentIntent = contentIntent;

		mNotificationManager.notify(NOTIFY_ID, mNotification);

		downloadTheFile(App.updateUrl);
	}

	private void downloadTheFile(final String strPath) {
		// Both values come from App.updateUrl, not strPath. For a url ending in "/dl/room.APK"
		// they give "apk" and "room". The last '.' must come after the last '/', or substring
		// throws before the try.
		fileEx = App.updateUrl.substring(App.updateUrl.lastIndexOf(".") + 1,
				App.updateUrl.length()).toLowerCase();
		fileNa = App.updateUrl.substring(
				App.updateUrl.lastIndexOf("/") + 1,
				App.updateUrl.lastIndexOf("."));
		try {
			// A repeat of the previous path first runs the download on the calling thread; if that
			// throws, the outer catch skips the worker start below.
			if (strPath.equals(currentFilePath)) {
				doDownloadTheFile(strPath);
			}
			currentFilePath = strPath;

			// An IOException sends message 2 (toast, then stopSelf); any other exception is only
			// logged, and the notification stays ongoing.
			Runnable r = new Runnable() {
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (IOException e) {
						// Send Message to UI thread.
						handler.sendEmptyMessage(2);
						Log.e("UpdateService"
										+ "doDownloadTheFile IOException:",
								e.getMessage(), e);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			};

			new Thread(r).start();

		} catch (Exception e1) {
			Utility.log(TAG, e1.getMessage());
		}
	}

	/**
	 * download the apk into a temp file; does nothing for a non-network url.
	 * 
	 * @param strPath
	 * @throws Exception
	 */
	private void doDownloadTheFile(String strPath) throws Exception {
		Log.i(TAG, "getDataSource()");

		// URLUtil accepts only http and https URLs here; anything else is logged and nothing is
		// written.
		if (URLUtil.isNetworkUrl(strPath)) {

			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();

			conn.connect();
			InputStream is = conn.getInputStream();

			// 动态计算文件大小
			int updateTotalSize = conn.getContentLength();
			if (is == null) {

				throw new RuntimeException("stream is null");
			}

			// createTempFile needs a prefix of at least three characters, so fileNa shorter than
			// that throws IllegalArgumentException.
			myTempFile = File.createTempFile(fileNa, "." + fileEx);
			// save the temp file path
			App.currentTempFilePath = myTempFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(myTempFile);

			byte buf[] = new byte[1024];
			int progresCount = 0;
			// file write times:512K.
			int times = 0;
			do {
				int numread = is.read(buf);

				if (numread <= 0) {
					break;
				}

				fos.write(buf, 0, numread);

				long tempFileLength = myTempFile.length();
				// Progress is checked on every 513th write, or when the file length equals the
				// content length. With 1024-byte reads of a 2,048,000-byte file, the first check
				// comes at 525,312 bytes and gives 25%.
				if (times == 512 || tempFileLength == updateTotalSize) {
					// 计算接收到的百分比
					int progress = (int) ((100 * tempFileLength) / updateTotalSize);
					// Only rising percentages are posted, so the handler receives 100 exactly
					// once.
					if (progresCount < progress) {
						progresCount = progress;
						Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.arg1 = progresCount;
						handler.sendMessage(msg);
					}

					times = 0;
				} else {
					times++;
				}
			} while (true);
			fos.close();

			try {
				is.close();
			} catch (Exception ex) {
				Utility.log(TAG, ex.getMessage());
			}
		} else {
			Log.d(TAG, "getDataSource() It's a wrong URL!");
		}
	}

	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = StringUtil.getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the service, so
	 * notification updates and openFile run on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			RemoteViews contentView = null;
			switch (msg.what) {
			case 1:
				int rate = msg.arg1;
				// Below 100 only the text and the progress bar change. At 100 the custom view is
				// dropped for standard text, the notification becomes auto-cancel, and the
				// downloaded file is opened.
				if (rate < 100) {
					contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.tvProcess, rate + "%");
					contentView.setProgressBar(R.id.pbDownload, 100, rate,
							false);
				} else {

					// 下载完成，更新通知
					mNotification.tickerText = getString(R.string.download_new_ok);
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;

					Intent flag = new Intent();
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, flag,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(mContext,
							getString(R.string.download_new_ok),
							getString(R.string.solravik_download_new_ok),
							contentIntent);

					Utility.log(TAG, "getDataSource() Download  ok...");
					openFile(myTempFile);

				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				// After stopSelf, onDestroy cancels the notification posted under NOTIFY_ID.
				if (rate >= 100) {
					stopSelf();
				}
				break;
			// Sent only by the worker when doDownloadTheFile throws an IOException.
			case 2:
				EventHandler
						.showToast(getString(R.string.memorycard_is_unavailable));

				stopSelf();
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utility.system(TAG, "onDestroy");
		try {
			// The manager is set in onCreate; any exception while cancelling is logged instead of
			// escaping onDestroy.
			mNotificationManager.cancel(NOTIFY_ID);
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
}
