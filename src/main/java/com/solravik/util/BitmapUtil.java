package com.solravik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

	private static final int TILE_COLOR = 0xFFF2F0EB;
	private static BitmapUtil instance;

	private BitmapUtil() {
	}

	public static synchronized BitmapUtil getInstance() {
		if (instance == null) {
			instance = new BitmapUtil();
		}
		return instance;
	}

	/** The screens' background: a small plain tile repeated over the view. */
	public static Drawable createRepeater(Context context) {
		Bitmap tile = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		tile.eraseColor(TILE_COLOR);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), tile);
		drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		return drawable;
	}

	/** The drawable resource repeated along the view's width, e.g. a dotted line. */
	public static Drawable drawMemberTop(Context context, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTileModeX(TileMode.REPEAT);
		return drawable;
	}

	public Bitmap readLocalBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/** The image file at the path, or null for "" or a missing file. */
	public Bitmap getBitmapByPath(String filePath) {
		if (filePath == null || filePath.equals("") || !new File(filePath).exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(filePath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
