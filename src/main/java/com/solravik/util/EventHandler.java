/*
 * Shows toasts and modal messages. showToast always shows its toast on the main looper and posts
 * to it when called from any other thread. Both dialog methods build through show, and the only
 * difference is whether OK also finishes the activity.
 */
package com.solravik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solravik.App;
import com.solravik.room.R;

/** Toasts with the application context and the app's message dialogs. */
public class EventHandler {

	/**
	 * Bound to the main looper when the class loads, so anything posted to it runs on the UI
	 * thread whichever thread posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void showToast(final String text) {
		// On the main thread the toast is shown at once; on any other thread it is posted, because
		// Toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** A message dialog whose OK button closes the activity too. */
	public static void showDialog(final Activity activity, String title, String message, int icon) {
		show(activity, title, message, icon, true);
	}

	/** A message dialog that leaves the activity open. */
	public static void showDialogNotDismiss(Activity activity, String title, String message, int icon) {
		show(activity, title, message, icon, false);
	}

	private static void show(final Activity activity, String title, String message, int icon,
			final boolean finish) {
		// No dialog is built for an activity that is already finishing.
		if (activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setMessage(message).setIcon(icon);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}
		});
		// With finish true, back and outside touches cannot dismiss the dialog, so the user must
		// press OK and the activity closes. Otherwise the dialog can be cancelled.
		builder.setCancelable(!finish);
		builder.show();
	}
}
