/*
 * Shows a hotel's comments in a ListView, treating ten as a full page, and loads the first page on
 * resume and further pages from a footer. Each load opens a loading dialog in showProgress and
 * then runs getComments or getMoreComments on a new thread. The worker stores the page in data or
 * moreData and posts a code to mHandler. On the UI thread, mHandler closes the dialog and then
 * builds the adapter (3), appends rows (1) or reports a network error (2 and 4). page is advanced
 * only there, after a success; stop makes mHandler ignore results after a cancel or onDestroy.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravik.net.HotelDetailsNet;
import com.solravik.ui.SolravikLoadingDialog;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//酒店评论类
public class HotelDetailsCommentsActivity extends Activity{
	private static final String TAG = "HotelCommentsActivity->";
	private LayoutInflater inflater;
	private ListView hotelCommentsList; //评论列表的ListView
	private TextView noCommentsTv; //当没有评论时显示的提示文本
	private LinearLayout hotelCommentsLayout; //最外面的布局layout
	private TextView showMoreTv;  //点击加载更多的文本
	private RelativeLayout showMoreLayout; //点击加载更多的布局
	/**
	 * Written by the getComments worker and read on the UI thread. It is also the array the
	 * adapter shows, so appending to it adds rows.
	 */
	private JSONArray data = null; //存放返回的评论数据
	private JSONArray moreData = null; //存放更多评论数据
	private SolravikLoadingDialog loadingDialog; //加载进度条
	/**
	 * The next page to request: 1 for the first load, then advanced by fillData or changeData
	 * after each page is shown.
	 */
	private int page = 1; //记录页数
	private boolean stop = false; //是否停止处理加载结果
	private String hotelId; //酒店Id
	private Intent mIntent;
	private Bundle extras;
	private HotelDetailsNet commentsNet;
	private HotelCommmentsAdapter commentAdapter = null;
	/**
	 * Set by the footer click and never cleared here, so once more comments were requested,
	 * cancelling any later dialog keeps the screen open.
	 */
	private boolean isMore = false; //查看更多评论时有延迟，而此时可以点击返回键
	private boolean loadingMore = false; //a "more" load is running, even if its dialog was cancelled
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_comments);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);//将当前要显示的Activity放入栈中管理
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		stop = false;
		// The first page loads only while data is null and no load is showing its dialog, so
		// resuming after a successful load or during the load does not fetch again. A failed load
		// leaves data null and retries on the next resume.
		if(data == null && loadingDialog == null) {
			showProgress();
			new Thread(getComments){}.start(); //先加载第一页评论
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init() {
		mIntent = getIntent();
		extras = mIntent.getExtras();
		try {
			// If the extra is not valid JSON or lacks HotelId, the error is logged and hotelId
			// stays null.
			hotelId = new JSONObject(extras.getString("hoteldata")).getString("HotelId");
		} catch (JSONException e1) {
			Utility.log(TAG, e1.getMessage());
		}
		hotelCommentsLayout =  (LinearLayout) findViewById(R.id.hotel_comments_layout);
		//新的背景图设置
		hotelCommentsLayout.setBackgroundDrawable(BitmapUtil.createRepeater(this));
		
		noCommentsTv = (TextView)findViewById(R.id.no_comments_tv);
		
		hotelCommentsList = (ListView)findViewById(R.id.hotel_comments_list);
		hotelCommentsList.setDivider(null); //去除ListView的分割线
		
		inflater = LayoutInflater.from(HotelDetailsCommentsActivity.this);
		View showMoreView = inflater.inflate(R.layout.show_more_comments, null);
		showMoreTv = (TextView) showMoreView.findViewById(R.id.show_more_comments_text);
		showMoreLayout = (RelativeLayout) showMoreView.findViewById(R.id.show_more_comments_layout);
		//给查看更多加上监听事件
		showMoreLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stop = false;
				// Marks this as a "more" load, so cancelling it closes only the progress dialog
				// and leaves the screen open. A cancelled load still running is waited for instead
				// of starting a second one for the same page.
				isMore = true;
				showProgress();
				if(!loadingMore) {
					loadingMore = true;
					new Thread(getMoreComments).start();
				}
			}
		});
		// The footer is added here, before fillData sets the adapter, an order older ListView
		// versions require.
		hotelCommentsList.addFooterView(showMoreView);
	}

	
	private void showProgress() {//显示进度条
		loadingDialog = new SolravikLoadingDialog(this, 
				R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		TextView loadingTxt = (TextView) loadingDialog.findViewById(R.id.load_info_text);//显示进度信息
		loadingTxt.setText(StringUtil.getShowText(this));
		
		ImageView closeIcon = (ImageView) loadingDialog.findViewById(R.id.close_dialog_icon); //当进度条加载出来后可以点击该叉号取消
		closeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// stop is set before closing so a reply still on its way is ignored; only a
				// first-page load also closes the screen.
				stop = true;
				closeProgress();
				if(!isMore){//加载数据时点击x则关闭页面，否则不关闭页面，仅关闭进度提示
					finish();//关闭该Activity
				}
			}
		});
		
		// 当点击返回键时监听事件，如果不监听该事件则点击返回键关闭进度条但Activity不会关闭
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back dismisses the dialog itself; as with the close icon, a first-page load also
				// finishes the activity.
				stop = true;
				if(!isMore){
					finish();
				}
			}});
		loadingDialog.show();
		// commentsNet is created here, which is why showProgress runs before each worker thread
		// starts: the workers use it without a null check.
		if(commentsNet==null)
			commentsNet = HotelDetailsNet.getInstance();
	}
	
	private void closeProgress() {//关闭进度条
		try {
			// Nulling the field lets onResume tell that no load is showing; a failing dismiss is
			// only logged.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog=null;
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the stop check, so even a cancelled "more" load frees the footer for
			// the next click.
			if(msg.what == 1 || msg.what == 4) {
				loadingMore = false;
			}
			// After a cancel the worker's fields are already set, but the list and page are left
			// unchanged.
			if(!stop) {
				switch(msg.what) {
				case 1://查看更多成功
					closeProgress();
					changeData();
					break;
				case 2://网络错误
					closeProgress();
					EventHandler.showDialog(HotelDetailsCommentsActivity.this, 
							getString(R.string.tips), 
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				case 3:
					closeProgress();
					// data is not null here, because getComments posts 3 only for a non-null
					// result.
					if(data.length() == 0) {//data长度为0则显示没有评论
						noCommentsTv.setVisibility(View.VISIBLE);
					}
					// Fewer than ten comments means there is no further page: 7 hides the footer,
					// while exactly ten keeps it.
					if(data.length() < 10) {//当返回的数据不足10条则隐藏查看更多
						showMoreLayout.setVisibility(View.GONE);
					}
					fillData();
					break;
				case 4:
					closeProgress();//网络问题暂时只提示信息
					EventHandler.showDialogNotDismiss(HotelDetailsCommentsActivity.this, 
							getString(R.string.tips), 
							getString(R.string.network_error), 
							R.drawable.infoicon);
					break;
				}
			}
		}
	};
	
	/**
	 * 网络请求，得到该酒店评论列表
	 */
	private Runnable getComments = new Runnable() {
		@Override
		public void run() {
			try {
				if(NetworkManager.noNetworking(HotelDetailsCommentsActivity.this)) {
					mHandler.sendEmptyMessage(2);
				}else {
					// data is assigned on this thread before the message is sent, so mHandler sees
					// the new page when it handles 3. An exception, like a null result, is
					// reported as 2.
					data = commentsNet.getHotelComments(hotelId, page);
					if(data == null) {
						mHandler.sendEmptyMessage(2);
					}else {
						mHandler.sendEmptyMessage(3);
					}
				}
			}catch(Exception e) {
				mHandler.sendEmptyMessage(2);
				Utility.system(TAG, "getComments error!");
			}
		}
	};
	
	/**
	 * 查看更多评论
	 */
	private Runnable getMoreComments = new Runnable() {
		@Override
		public void run() {
			try {
				if(NetworkManager.noNetworking(HotelDetailsCommentsActivity.this)) {
					mHandler.sendEmptyMessage(4);
				}else {
					// page is not advanced here; changeData advances it after adding the rows, so
					// a failed attempt retries the same page.
					moreData = commentsNet.getHotelComments(hotelId, page);
					if(moreData == null) {
						mHandler.sendEmptyMessage(4);
					}else {
						mHandler.sendEmptyMessage(1);
					}
				}
			}catch(Exception e) {
				mHandler.sendEmptyMessage(4);
				Utility.system(TAG, "getMoreComments error");
			}
		}
	};
	
	/**
	 * 自定义适配器，用于包装评论列表记录
	 */
	class HotelCommmentsAdapter extends BaseAdapter {

		/**
		 * Holds the activity's own data array, so changeData's appends appear after
		 * notifyDataSetChanged.
		 */
		private JSONArray data;
		public HotelCommmentsAdapter(JSONArray data) {
			this.data = data;
			if(inflater == null) {
				inflater = LayoutInflater.from(HotelDetailsCommentsActivity.this);
			}
		}
		
		@Override
		public int getCount() {
			return (data==null) ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read by position from data in getView, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder = null;
			// A recycled row is reused only when it carries a HolderView tag; otherwise a fresh
			// row is inflated and its views are looked up once.
			if(convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.hotel_comment_item, null); //获取布局
				holder = new HolderView();
				//对各个组件进行初始化
				holder.commentName = (TextView) convertView.findViewById(R.id.hotel_comment_user_name);
				holder.commentDate = (TextView) convertView.findViewById(R.id.hotel_comment_date);
				holder.commentContent = (TextView) convertView.findViewById(R.id.hotel_comment_content); 
				holder.commentTitle = (TextView) convertView.findViewById(R.id.hotel_commnet_title);
				holder.recommend = (TextView) convertView.findViewById(R.id.hotel_recommend);
				convertView.setTag(holder);
			}else {
				holder = (HolderView) convertView.getTag();
			}
			JSONObject commentData; //用于储存每个评论数据
			try {
				commentData = data.getJSONObject(position);
				// &nbsp; entities in the name become plain spaces, and an empty name shows the
				// default commenter label.
				String name = commentData.getString("CommentName").replaceAll("&nbsp;", " ");
				//评论人
				if(name.equals("")) 
					holder.commentName.setText(getString(R.string.comment_person));
				else holder.commentName.setText(name);
				//评论日期
				holder.commentDate.setText(commentData.getString("CommentDate"));
				//评论内容
				holder.commentContent.setText(commentData.getString("CommentContent"));
				//评论标题
				holder.commentTitle.setText(commentData.getString("CommentTitle"));
				String recommend = commentData.getString("IsTj").trim();
				// IsTj is compared with the localized "not recommended" text; any other value
				// shows as recommended.
				if(recommend.equals(getString(R.string.recommend_no))) { //不推荐
					holder.recommend.setBackgroundResource(R.drawable.hotelcomment_icon_tuijian_no);
					holder.recommend.setText(getString(R.string.recommend_no));
				}else { //推荐
					holder.recommend.setBackgroundResource(R.drawable.hotelcomment_icon_tuijian_yes);
					holder.recommend.setText(getString(R.string.recommend_yes));
				}
				
			} catch (JSONException e) {
				// A missing key is logged, and the rest of this row's views keep the text they
				// already had.
				Utility.log(TAG,e.getMessage());
			}
				
			return convertView;
		}
	}
	
	/**
	 * 评论列表每一项用到的组件
	 */
	class HolderView {
		TextView commentName;
		TextView commentDate;
		TextView commentTitle;
		TextView commentContent;
		TextView recommend;
 	}
	
	/**
	 * 填充数据
	 */
	private void fillData() {
		// After the first page, page becomes 2, the page the footer requests next.
		++page;
		commentAdapter = new HotelCommmentsAdapter(data);
		hotelCommentsList.setAdapter(commentAdapter);
	}
	
	/**
	 * 加载更多评论
	 */
	private void changeData() {
		try {
			// New comments are appended to data, the array the adapter already holds, so no new
			// adapter is needed.
			for(int i = 0; i < moreData.length(); i++) {
				data.put(moreData.getJSONObject(i));
			}
			//当总的评论数小于当前page*10时，则不应该再显示查找更多
			if(data.length() < page*10) { 
				showMoreLayout.setVisibility(View.GONE);
				showMoreTv.setVisibility(View.GONE);
			}
			++page; //页数+1
			commentAdapter.notifyDataSetChanged(); //通知适配器内容改变
		}catch(JSONException e) {
			Utility.log(TAG,e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		// stop makes mHandler ignore any message a still-running worker posts later, and the
		// dialog is dismissed while the window still exists.
		stop = true;
		closeProgress();
		mHandler.removeCallbacks(getComments);
		mHandler.removeCallbacks(getMoreComments);
		super.onDestroy();
	}
}
