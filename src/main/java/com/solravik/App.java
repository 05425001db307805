package com.solravik;

import java.io.File;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.solravik.room.WelcomeActivity;
import com.solravik.util.Utility;

/**
 * The application class. Holds the state the screens share (position, stay dates, login, update
 * data, the map manager) and the application context for the util classes.
 */
public class App extends Application {

	private static final String TAG = "App";

	private static Context context;

	public static boolean openEmar = false;

	// device position (LocationService)
	public static double myLatitude = 0;
	public static double myLongitude = 0;
	public static String localityName = "";
	public static String localityAddress = "";

	// centre of the current hotel search
	public static double destinationLatitude = 0;
	public static double destinationLongitude = 0;

	// stay dates "yyyy-MM-dd", set by WelcomeActivity; null means the shared state was lost
	public static String checkInDate = null;
	public static String departureDate = null;

	// login
	public static String userAccount = "";
	public static String userPwd = "";
	public static String userRestCard = null;
	public static boolean isLogin = false;

	// pages of the web site (MoreActivity passes them as "webUrl"; TencentStoryActivity appends "&cid=")
	public static String myShareUrl = "http://m.api.hotels.example/web/share.html?from=qq";
	public static String noticeUrl = "http://m.api.hotels.example/web/notice.html";
	public static String recommendUrl = "http://m.api.hotels.example/web/recommend.html";

	// update data (SolravikUpdateNet)
	public static String myEvents = "";
	public static String myEventsInfo = "";
	public static String myShareInfo = "";
	public static String onDayPay = "";
	public static String onDayHour = "";
	public static String tips = "";
	public static String force = "no";
	public static String updateUrl = "";
	public static boolean checkVersion = false;
	public static String currentTempFilePath = null;

	// map
	public static BMapManager mBMapMan = null;
	public static String mStrKey = "solravik-map-key";

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/** Directory of the downloaded images (ImageLoader). */
	public static File getImageCacheDir() {
		File dir = new File(context.getCacheDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * When the process was restarted and the shared state is gone, the app starts again from
	 * WelcomeActivity, which sets it, and the given screen closes.
	 */
	public static void restart(Activity activity) {
		if (checkInDate == null) {
			Utility.log(TAG, "state lost, restart from " + activity.getClass().getSimpleName());
			Intent intent = new Intent(activity, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	public static void deleteCacheFile() {
		File[] files = getImageCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static void delAPK() {
		if (currentTempFilePath != null) {
			new File(currentTempFilePath).delete();
			currentTempFilePath = null;
		}
	}

	public static class MyGeneralListener implements MKGeneralListener {
		public void onGetNetworkState(int iError) {
			Utility.log(TAG, "map network state " + iError);
		}

		public void onGetPermissionState(int iError) {
			Utility.log(TAG, "map permission state " + iError);
		}
	}
}
