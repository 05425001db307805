package com.solravik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.solravik.App;

/**
 * Loads images on worker threads, keeps them in memory per loader and as files in the app's
 * image cache directory, and hands them to the callback on the main thread.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<String, Bitmap>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Bitmap loadedBitmap, String imageUrl);
	}

	/**
	 * Returns the image if it is already in memory, else null, and loads it: with thumbnail it is
	 * scaled to fit within size x size px, otherwise to size px wide.
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback, final boolean thumbnail,
			final int size) {
		Bitmap cached = imageCache.get(imageUrl);
		if (cached != null && !cached.isRecycled()) {
			return cached;
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadImage(imageUrl, thumbnail, size);
				if (bitmap == null) {
					return;
				}
				imageCache.put(imageUrl, bitmap);
				mainHandler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap, imageUrl);
					}
				});
			}
		}).start();
		return null;
	}

	private Bitmap loadImage(String imageUrl, boolean thumbnail, int size) {
		String path = getLocalPath(imageUrl);
		if (!new File(path).exists() && !ReadNetImg(imageUrl, path)) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		float scale = (float) size / bounds.outWidth;
		if (thumbnail) {
			scale = Math.min(scale, (float) size / bounds.outHeight);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth * scale * options.inSampleSize * 2 <= bounds.outWidth) {
			options.inSampleSize *= 2;
		}
		Bitmap decoded = decodeFile(path, options);
		if (decoded == null) {
			return null;
		}
		int width = Math.max(1, Math.round(bounds.outWidth * scale));
		int height = Math.max(1, Math.round(bounds.outHeight * scale));
		return Bitmap.createScaledBitmap(decoded, width, height, true);
	}

	private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Utility.log(TAG, path + ": " + e);
			return null;
		}
	}

	/** Drops the images of the items' urlKey values from memory. */
	public void clear(JSONArray data, String urlKey) {
		for (int i = 0; i < data.length(); i++) {
			String url = data.optJSONObject(i) == null ? null : data.optJSONObject(i).optString(urlKey, null);
			if (url != null) {
				imageCache.remove(url);
				imageCache.remove(StringUtil.getSmallImagePath(url));
			}
		}
	}

	/** The cache file for the url: its hash in the image cache directory. */
	public String getLocalPath(String url) {
		return new File(App.getImageCacheDir(), Integer.toHexString(url.hashCode()) + ".img").getAbsolutePath();
	}

	/** Downloads the url into the file at localPath; false on any failure. */
	public boolean ReadNetImg(String url, String localPath) {
		File file = new File(localPath);
		File part = new File(localPath + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return part.renameTo(file);
		} catch (Exception e) {
			Utility.log(TAG, url + ": " + e);
			part.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
