/*
 * Shows a hotel's full image gallery as a grid. onCreate reads the hotel id and name from the
 * "hoteldata" JSON extra. While no image list has been fetched, onResume starts a background
 * thread that calls HotelDetailsNet.getHotelImages and reports to the UI-thread Handler: message 1
 * for a network error, message 2 for success. Success either shows the empty-state text or
 * installs the grid adapter, whose thumbnails load through ImageLoader and are tracked by
 * small-image path so recycleMemory can reset and free them. Tapping a cell opens
 * HotelNormalImagesActivity at that position, and the stop flag set in onDestroy makes the Handler
 * ignore late results.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.net.HotelDetailsNet;
import com.solravik.util.BitmapUtil;
import com.solravik.util.EventHandler;
import com.solravik.util.ImageLoader;
import com.solravik.util.NetworkManager;
import com.solravik.util.ScreenManager;
import com.solravik.util.StringUtil;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         酒店详情-图集-更多-查看全部
 */
public class HotelDetailsImagesActivity extends Activity {
	private static final String TAG = "HotelDetailsImagesActivity->";
	private LinearLayout hotelImagesLayout;
	private GridView hotelImagesGv;
	private TextView noImagesTv;

	private HotelDetailsNet imagesNet;
	private JSONArray imgData;
	private String hotelid;
	private String hotelName;
	private boolean stop = false;
	private ImageLoader imageLoader;
	private hotelImagesAdapter imagesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before setContentView installs the layout, or the window
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_details_images);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		System.gc();
		init();
	}

	private void init() {
		initView();
		Intent mIntent = getIntent();
		Bundle b = mIntent.getExtras();
		try {
			// A parse failure or missing key is only logged, leaving hotelid or hotelName null;
			// the null values then go into the image request and the viewer extras.
			JSONObject _hoteldata = new JSONObject(b.getString("hoteldata"));
			hotelid = _hoteldata.getString("HotelId");
			hotelName = _hoteldata.getString("Hotelname");
		} catch (JSONException e) {
			Utility.log(TAG, e.getMessage());
		}
	}

	private void initView() {
		hotelImagesLayout = (LinearLayout) findViewById(R.id.hotel_images_layout);
		hotelImagesLayout.setBackgroundDrawable(BitmapUtil
				.createRepeater(HotelDetailsImagesActivity.this));
		hotelImagesGv = (GridView) findViewById(R.id.hotel_image_gridview);
		noImagesTv = (TextView) findViewById(R.id.no_images_tv);
		hotelImagesGv
				.setOnItemClickListener(new GridView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Cells exist only after message 2 has installed the adapter, so imgData
						// is already set here; the whole array plus the tapped index lets the
						// viewer start at that image.
						Intent mIntent = new Intent(
								HotelDetailsImagesActivity.this,
								HotelNormalImagesActivity.class);
						Bundle b = new Bundle();
						b.putString("imgdata", imgData.toString());
						b.putString("Hotelname", hotelName);
						b.putInt("position", position);
						mIntent.putExtras(b);
						startActivity(mIntent);
					}
				});
		hotelImagesGv.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		stop = false;
		// The fetch runs only while imgData is still null, so returning from the image viewer
		// keeps the loaded list instead of requesting it again.
		if (imgData == null) {
			try {
				showProgress();
			} catch (Exception e) {
				// A failure in getting the net instance or starting the thread shows the same
				// network-error dialog as a failed request.
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (imgData != null) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch thread may still be running; with stop set, a message it sends after
		// destruction is ignored by handleMessage.
		stop = true;
		mHandler.removeCallbacks(getImages);
		// imageLoader is created only in the adapter constructor, so a non-null imageLoader means
		// imagesAdapter exists too; with an empty list both stay null and cleanup is skipped.
		if (imgData != null && imageLoader != null) {
			imagesAdapter.recycleMemory();
			imageLoader.clear(imgData, "HotelImgUrl");
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!stop)
				switch (msg.what) {
				case 1: // 异常
					closeProgress();
					EventHandler.showDialog(HotelDetailsImagesActivity.this,
							getString(R.string.tips),
							getString(R.string.network_error),
							R.drawable.infoicon);
					break;
				case 2:
					closeProgress();
					// Message 2 is sent only when imgData is non-null, so length() is safe; an
					// empty array shows the no-images text and no adapter is created.
					if (imgData.length() == 0) {
						noImagesTv.setVisibility(View.VISIBLE);
					} else {
						imagesAdapter = new hotelImagesAdapter(
								HotelDetailsImagesActivity.this, imgData);
						hotelImagesGv.setAdapter(imagesAdapter);
					}
					break;
				}
		}

	};

	private Runnable getImages = new Runnable() {

		public void run() {
			// A missing network skips the request; null data and any exception thrown during the
			// request also end in message 1.
			try {
				if (NetworkManager.noNetworking(HotelDetailsImagesActivity.this)) {
					mHandler.sendEmptyMessage(1);
				} else {
					imgData = imagesNet.getHotelImages(hotelid);
					Utility.log(TAG + "_imgData", imgData.toString());
					if (imgData == null) {
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(2);
					}
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	private void showProgress() {
		if (imagesNet == null) {
			imagesNet = HotelDetailsNet.getInstance();
		}
		// The thread writes imgData, and the UI thread reads it only after the message it sends is
		// handled.
		new Thread(getImages) {

		}.start();
	}

	private void closeProgress() {

	}

	/**
	 * Maps each small-image path to the last ImageView bound to it and to the bitmap loadBitmap
	 * returned, which may be null.
	 */
	class hotelImagesAdapter extends BaseAdapter {
		private Context mContext;
		private JSONArray data;
		@SuppressWarnings("unchecked")
		private HashMap<String, ImageView> viewList = new HashMap<String, ImageView>();
		@SuppressWarnings("unchecked")
		private HashMap<String, Bitmap> bitmapList = new HashMap<String, Bitmap>();
		/**
		 * Kept as a field so the out-of-memory handler can retry with the path computed just
		 * before the error.
		 */
		String imgUrl = "";

		@SuppressWarnings("unchecked")
		public hotelImagesAdapter(Context context, JSONArray data) {
			mContext = context;
			this.data = data;
			imageLoader = new ImageLoader();

		}

		public int getCount() {
			return data == null ? 0 : data.length();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			if (convertView == null) {
				iv = new ImageView(mContext);
				// The cell height of 80 is in pixels, and each cell fills the column width.
				iv.setLayoutParams(new GridView.LayoutParams(
						GridView.LayoutParams.MATCH_PARENT, 80));
				iv.setAdjustViewBounds(false);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setImageResource(R.drawable.default_image_background);
			} else {
				iv = (ImageView) convertView;
			}
			try {
				imgUrl = StringUtil.getSmallImagePath(data.getJSONObject(
						position).getString("HotelImgUrl"));
				setImage(iv, imgUrl);
			} catch (JSONException e) {
				Utility.log(TAG, e.getMessage());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.getMessage());
				recycleMemory();
				setImage(iv, imgUrl);
			}

			return iv;
		}

		/**
		 * 回收内存
		 */
		private void recycleMemory() {
			// Looks entries up by the small-image path of every data item. A path with no tracked
			// view throws, is logged, and the loop moves on.
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject tem = new JSONObject(data.get(i).toString());
					String imageUrl = StringUtil.getSmallImagePath(tem
							.getString("HotelImgUrl"));
					viewList.get(imageUrl).setImageResource(
							R.drawable.default_image_background);
					viewList.remove(imageUrl);
				} catch (Exception e) {
					Utility.log(TAG, e.getMessage());
				}
			}
			// Runs after the view loop, so each tracked view already shows the placeholder when
			// its bitmap is recycled; null entries are only removed.
			for (int j = 0; j < data.length(); j++) {
				try {
					JSONObject tem = new JSONObject(data.get(j).toString());
					String imageUrl = StringUtil.getSmallImagePath(tem
							.getString("HotelImgUrl"));
					Bitmap bitmap = bitmapList.get(imageUrl);
					if (bitmap == null) {
						;
					} else if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					bitmapList.remove(imageUrl);
				} catch (Exception e) {
					Utility.log(TAG, e.getMessage());
				}
			}

		}

		private void setImage(ImageView iv, String imageUrl) {
			// The tag lets the async callback find the cell by path; if the cell has been reused
			// for another path, the lookup no longer matches it, so the late bitmap is not put
			// there.
			iv.setTag(imageUrl);
			Bitmap bitmap = imageLoader.loadBitmap(imageUrl,
					new ImageLoader.ImageCallback() {

						public void imageLoaded(Bitmap loadedBitmap,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) hotelImagesGv
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(loadedBitmap);
							}
						}

					}, true, 80);
			// On a null result the placeholder stays until the callback sets the loaded bitmap on
			// the view still tagged with this path.
			if (bitmap == null) {
				iv.setImageResource(R.drawable.default_image_background);
			} else {
				iv.setImageBitmap(bitmap);
			}
			// Entries are overwritten per path, so each path keeps only its latest view and
			// bitmap.
			viewList.put(imageUrl, iv);
			bitmapList.put(imageUrl, bitmap);
		}

	}

}
