package com.solravik.util;

import android.app.AlertDialog;
import android.util.Log;

public class Utility {

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void system(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	/** With allow false, a touch outside or the back key no longer closes the dialog. */
	public static void allowDialogDismissed(AlertDialog dialog, boolean allow) {
		dialog.setCancelable(allow);
		dialog.setCanceledOnTouchOutside(allow);
	}
}
