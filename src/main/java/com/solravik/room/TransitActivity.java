/*
 * Shows one route between two places: the heading is built from the start name, a coloured
 * separator and the end name, with the distance below it. Each step string from the intent becomes
 * one list row with a number icon. init reads the extras and hands the step array to
 * TransitAdapter, which inflates and recycles rows through HolderView tags.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solravik.util.BitmapUtil;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * TransitActivity.java
 * 具体：用于展示地点交通信息
 */
public class TransitActivity extends Activity {

	private static final String TAG = TransitActivity.class.getSimpleName();
	private TextView transitLine, transitDistance;
	private ListView tranLineList;
	private String[] transitLineSteps;
	private LinearLayout transitLayout;
	/**
	 * Indexed by row position, so these nine icons number rows 0 to 8.
	 */
	private int[] tranLineNums = { R.drawable.map_icon_num1,
			R.drawable.map_icon_num2, R.drawable.map_icon_num3,
			R.drawable.map_icon_num4, R.drawable.map_icon_num5,
			R.drawable.map_icon_num6, R.drawable.map_icon_num7,
			R.drawable.map_icon_num8, R.drawable.map_icon_num9 };
	private TransitAdapter adapter;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transit);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		init();
	}

	private void init() {
		transitLayout = (LinearLayout) findViewById(R.id.transit_layout);
		transitLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(TransitActivity.this));
		tranLineList = (ListView) findViewById(R.id.transit_line_list);
		tranLineList.setDivider(null);
		transitLine = (TextView) findViewById(R.id.transit_start_to_end);
		transitDistance = (TextView) findViewById(R.id.transit_distance);
		// If extras are absent or getExtras returns null, the exception is logged and
		// transitLineSteps stays null, which leaves an empty list.
		try {
			Intent mIntent = getIntent();
			Bundle extras = mIntent.getExtras();
			String distance = extras.getString("transitDistance");
			String startName = extras.getString("transitStartName");
			String endName = extras.getString("transitEndName");
			transitLineSteps = extras.getStringArray("transitStep");
			// The separator is coloured on its own before being joined with the plain start and
			// end names.
			transitLine.setText(startName + spanString(getString(R.string.start_to_end)) + endName);
			transitDistance.setText(distance);
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
		adapter = new TransitAdapter(transitLineSteps);
		tranLineList.setAdapter(adapter);
	}

	private CharSequence spanString(String text) {
		SpannableString spanString = new SpannableString(text);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.to));
		// The text is searched for within itself, so the index is 0 and the colour covers the
		// whole separator.
		spanString.setSpan(fcs, text.indexOf(getString(R.string.start_to_end)), text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return spanString;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class TransitAdapter extends BaseAdapter {
		private String[] data;

		public TransitAdapter(String[] data) {
			this.data = data;
			// A single inflater is shared through the activity field and created only on first
			// use.
			if (inflater == null) {
				inflater = LayoutInflater.from(TransitActivity.this);
			}
		}

		@Override
		public int getCount() {
			// A null step array gives zero rows, so getView never indexes it.
			return data == null ? 0 : data.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holderView = null;
			// Views without a HolderView tag are inflated anew rather than cast from the tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.transit_line_item, null);
				holderView = new HolderView();
				holderView.transitLineNum = (ImageView) convertView
						.findViewById(R.id.transit_line_num);
				holderView.transitLineContent = (TextView) convertView
						.findViewById(R.id.transit_line_content);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}
			// Only the first nine plans have a number icon.
			if (position < tranLineNums.length) {
				holderView.transitLineNum
						.setImageResource(tranLineNums[position]);
			} else {
				// A recycled row could still show an earlier icon, so it is cleared. Example:
				// position 9 gets no icon.
				holderView.transitLineNum.setImageDrawable(null);
			}
			holderView.transitLineContent.setText(data[position]);
			return convertView;
		}
	}

	class HolderView {
		ImageView transitLineNum;
		TextView transitLineContent;
	}
}
