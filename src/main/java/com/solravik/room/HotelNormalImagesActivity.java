/*
 * Shows a hotel's images in a swipeable Gallery, built from a JSON array passed as the "imgdata"
 * extra. Each entry carries a HotelImgUrl and an optional HotelImgTitle. The adapter asks
 * ImageLoader for each URL. A bitmap that is already available is shown at once; otherwise a
 * placeholder is shown and the loader's callback later finds the view by its URL tag. Selecting an
 * item updates an "n/total" counter and a title, falling back to the hotel name. The adapter keeps
 * the views and bitmaps it used, keyed by URL, and releases them in recycleMemory after an
 * OutOfMemoryError and in onDestroy.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solravik.App;
import com.solravik.util.ImageLoader;
import com.solravik.util.ImageLoader.ImageCallback;
import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 酒店图片展示
 */
public class HotelNormalImagesActivity extends Activity {
	private final static String TAG = "HotelNomalImagesActivity";

	private HotelNormalImagesAdapter adapter;
	/**
	 * Display width in pixels, passed as the last argument of every loadBitmap call.
	 */
	private int screenWidth;

	private TextView hotelNameTv;
	private TextView imageTitle;
	private TextView imagePosition;
	private String hotelName = "";

	private Gallery imageGal;
	/**
	 * Stays null when the extra is missing or fails to parse; the adapter then reports zero items.
	 */
	private JSONArray imgdata;
	/**
	 * Assigned by the adapter's constructor rather than here, so it is non-null only once the
	 * adapter exists.
	 */
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_normal_images);
		Utility.log(TAG, "onCreate");
		ScreenManager.getScreenManager().pushActivity(this);
		System.gc();
		init();
	}

	private void init() {

		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		screenWidth = display.getWidth();
		Intent intent = getIntent();
		// A parse error is only logged, leaving imgdata null and the gallery empty.
		try {
			String imgJson = intent.getStringExtra("imgdata");
			if (imgJson != null)
				imgdata = new JSONArray(imgJson);
		} catch (JSONException e1) {
			Utility.log(TAG, e1.getMessage());
		}
		hotelNameTv = (TextView) findViewById(R.id.hotel_name);
		hotelName = intent.getStringExtra("Hotelname");
		hotelNameTv.setText(hotelName);
		adapter = new HotelNormalImagesAdapter(imgdata, this);
		imageGal = (Gallery) findViewById(R.id.hotel_normal_images);
		imageGal.setAdapter(adapter);
		// Opens on the image index passed as "position", or on the first image when it is absent.
		imageGal.setSelection(intent.getIntExtra("position", 0));
		imageTitle = (TextView) findViewById(R.id.image_title);
		imagePosition = (TextView) findViewById(R.id.image_position);
		imageGal.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int index, long id) {
				// Counter is 1-based: index 0 of a 5-item array shows "1/5". A selection can only
				// occur when the adapter has items, which means imgdata is non-null here.
				int position = index + 1;
				String imgTitle = "";
				try {
					imagePosition.setText(position + "/" + imgdata.length());
					// A missing title throws JSONException and an empty one takes the equality
					// branch; both cases show the hotel name instead.
					imgTitle = imgdata.getJSONObject(index).getString(
							"HotelImgTitle");
					if (imgTitle.equals("") || imgTitle == "")
						imageTitle.setText(hotelName);
					else
						imageTitle.setText(imgTitle);
				} catch (JSONException e) {
					imageTitle.setText(hotelName);
					Utility.log(TAG, e.getMessage());
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	class HotelNormalImagesAdapter extends BaseAdapter {

		private JSONArray images;
		private Context mContext;
		/**
		 * The views last given each URL. A URL that appears twice keeps only its most recent view.
		 */
		private HashMap<String, ImageView> viewList = new HashMap<String, ImageView>();
		/**
		 * Bitmaps returned by the loader per URL; an entry may be null when the image was not yet
		 * available.
		 */
		private HashMap<String, Bitmap> bitmapList = new HashMap<String, Bitmap>();
		/**
		 * Kept as a field so the OutOfMemoryError branch can retry with the URL that was being
		 * loaded.
		 */
		String imgUrl = "";

		public HotelNormalImagesAdapter(JSONArray images, Context context) {
			this.images = images;
			mContext = context;
			imageLoader = new ImageLoader();
		}

		public int getCount() {
			return images == null ? 0 : images.length();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder;
			// Standard holder reuse: only a new row is inflated and looked up; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.normal_image_item, null);
				holder = new HolderView();
				holder.mImageView = (ImageView) convertView
						.findViewById(R.id.normal_image);
				holder.loadingView = (ProgressBar) convertView
						.findViewById(R.id.image_loading_bar);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			try {
				imgUrl = images.getJSONObject(position).getString("HotelImgUrl");
				setImage(holder.mImageView, imgUrl);
			} catch (JSONException e) {
				Utility.log(TAG, e.getMessage());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.getMessage());
				recycleMemory();
				setImage(holder.mImageView, imgUrl);
			}

			return convertView;
		}

		class HolderView {
			public ImageView mImageView;
			public ProgressBar loadingView;
		}

		/**
		 * URLs are looked up through every item; any failed lookup is logged and that entry skipped.
		 */
		private void recycleMemory() {
			// The first pass detaches bitmaps from their views and the second recycles them. Views
			// are cleared before recycling so none is left holding a recycled bitmap.
			for (int i = 0; i < images.length(); i++) {
				try {
					// Each entry is re-parsed from its string form. A URL with no stored view
					// makes get return null, and the resulting exception is logged and skipped
					// like any other failure.
					String imgUrl = new JSONObject(images.get(i).toString()).getString("HotelImgUrl");
					viewList.get(imgUrl).setImageBitmap(null);
					viewList.remove(imgUrl);
				} catch (Exception e) {
					Utility.log(TAG, "recycleMemory error!");
				}
			}
			
			for (int i = 0; i < images.length(); i++) {
				try {
					String imgUrl = new JSONObject(images.get(i).toString()).getString("HotelImgUrl");
					Bitmap bitmap = bitmapList.get(imgUrl);
					if(bitmap != null && !bitmap.isRecycled()){
						bitmap.recycle();
					}
					bitmapList.remove(imgUrl);
				} catch (Exception e) {
					Utility.log(TAG, "recycleMemory error!");
				}
			}
		}

		private void setImage(final ImageView iv, String url) {
			// The URL tag is what the callback searches for. If a recycled view has since been
			// tagged with another URL, the lookup misses and a late bitmap is not drawn into the
			// wrong row.
			iv.setTag(url);
			Bitmap bitmap = imageLoader.loadBitmap(url,
					new ImageCallback() {
						public void imageLoaded(Bitmap loadedBitmap,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) imageGal
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(loadedBitmap);
							}
						}
					},false,screenWidth);
			// Clearing the bitmap first drops whatever image a recycled view still showed before
			// the placeholder is set.
			if (bitmap == null) {
				iv.setImageBitmap(null);
				iv.setImageResource(R.drawable.hotelindex_loading);
			} else {
				iv.setImageBitmap(bitmap);
			}
			viewList.put(url, iv);
			bitmapList.put(url, bitmap);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		App.restart(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if(imgdata != null){
			
		}
	};


	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cleanup runs only when there was data and the adapter was created, since imageLoader is set
	 * in the adapter's constructor. clear is given the array and the key name so it can locate
	 * each URL.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(imgdata != null && imageLoader != null){
			adapter.recycleMemory();
			imageLoader.clear(imgdata, "HotelImgUrl");
		}
	}

}
