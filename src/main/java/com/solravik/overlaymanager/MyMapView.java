/*
 * Tracks touches as they pass to the map. Each event's coordinates are stored for callers. A
 * delayed callback on the main thread fires the long-press listener unless the finger lifts, the
 * gesture is cancelled or the finger strays past the slop first.
 */
package com.solravik.overlaymanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.baidu.mapapi.MapView;

/**
 * A MapView that remembers the last touch position and reports a long press: a finger held for
 * the long-press timeout without moving beyond the touch slop.
 */
public class MyMapView extends MapView {

	public interface LongPressListener {
		void onLongPress();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LongPressListener longPressListener;
	private int mLastMotionX;
	private int mLastMotionY;
	private int downX;
	private int downY;

	/**
	 * The listener is read when the callback runs, so setting or clearing it during a press still
	 * takes effect.
	 */
	private final Runnable longPress = new Runnable() {
		public void run() {
			if (longPressListener != null) {
				longPressListener.onLongPress();
			}
		}
	};

	public MyMapView(Context context) {
		super(context);
	}

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLongPressListener(LongPressListener listener) {
		longPressListener = listener;
	}

	public int getmLastMotionX() {
		return mLastMotionX;
	}

	public int getmLastMotionY() {
		return mLastMotionY;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mLastMotionX = (int) ev.getX();
		mLastMotionY = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = mLastMotionX;
			downY = mLastMotionY;
			// Removing any earlier post first keeps a second down from leaving two callbacks
			// pending.
			handler.removeCallbacks(longPress);
			handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Distance is measured from the down point, not the last move, so slow drift adds up.
			// For example, with a slop of 8, a finger 9 pixels right of the down point cancels.
			if (Math.abs(mLastMotionX - downX) > slop || Math.abs(mLastMotionY - downY) > slop) {
				handler.removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
