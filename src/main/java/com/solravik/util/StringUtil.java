package com.solravik.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.webkit.MimeTypeMap;

import com.solravik.room.R;

public class StringUtil {

	private static final int SPAN_COLOR = 0xFFFF6600;
	private static final Random random = new Random();

	/** One of the loading texts of R.array.show_text_item, picked at random. */
	public static String getShowText(Context context) {
		String[] items = context.getResources().getStringArray(R.array.show_text_item);
		return items[random.nextInt(items.length)];
	}

	/** Colours the text from its start up to and including the marker, e.g. "A：" of "A：￥50". */
	public static CharSequence setTextColorSpan(String text, String marker) {
		SpannableString span = new SpannableString(text);
		int index = text.indexOf(marker);
		if (index >= 0) {
			span.setSpan(new ForegroundColorSpan(SPAN_COLOR), 0, index + marker.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/** Sets the part between the two markers to size px, e.g. "120" of "￥120.00". */
	public static CharSequence setTextSizeSpan(String text, String startMarker, String endMarker, int size) {
		SpannableString span = new SpannableString(text);
		int start = text.indexOf(startMarker);
		int end = text.indexOf(endMarker, start < 0 ? 0 : start + startMarker.length());
		if (start >= 0 && end >= 0) {
			span.setSpan(new AbsoluteSizeSpan(size), start + startMarker.length(), end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/** Enlarges the number in a price text such as "￥128起". */
	public static CharSequence setTextSizeSpan(String text) {
		SpannableString span = new SpannableString(text);
		int start = 0;
		while (start < text.length() && !Character.isDigit(text.charAt(start))) {
			start++;
		}
		int end = start;
		while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
			end++;
		}
		if (end > start) {
			span.setSpan(new RelativeSizeSpan(1.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/** A mobile number: 11 digits starting with 1. */
	public static boolean isPhoneNum(String num) {
		return num != null && num.matches("1\\d{10}");
	}

	/** The thumbnail of an image: "_s" before the extension, a.png becomes a_s.png. */
	public static String getSmallImagePath(String imageUrl) {
		int dot = imageUrl.lastIndexOf('.');
		if (dot <= imageUrl.lastIndexOf('/')) {
			return imageUrl;
		}
		return imageUrl.substring(0, dot) + "_s" + imageUrl.substring(dot);
	}

	/** Plain text of an HTML fragment: line breaks for br and p, tags dropped, entities decoded. */
	public static String Html2Text(String html) {
		if (html == null) {
			return "";
		}
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p\\s*>", "\n");
		text = text.replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
		return text.trim();
	}

	public static String getMIMEType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type == null ? "*/*" : type;
	}

	/** "深圳市 " becomes "深圳". */
	public static String formatCity(String city) {
		String name = city.trim();
		if (name.endsWith("市")) {
			name = name.substring(0, name.length() - 1);
		}
		return name.trim();
	}

	/** Cheapest first. */
	public static JSONArray sortHotelByPrice(JSONArray hotels) {
		return sort(hotels, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("Price", Double.MAX_VALUE), b.optDouble("Price", Double.MAX_VALUE));
			}
		});
	}

	/** Best graded first. */
	public static JSONArray sortHotelByGrade(JSONArray hotels) {
		return sort(hotels, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(b.optInt("Avgcomment"), a.optInt("Avgcomment"));
			}
		});
	}

	/** Nearest first; unknown distances (99999.99) come last. */
	public static JSONArray sortHotelByDistance(JSONArray hotels) {
		return sort(hotels, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("Distance", 99999.99), b.optDouble("Distance", 99999.99));
			}
		});
	}

	private static JSONArray sort(JSONArray hotels, Comparator<JSONObject> comparator) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < hotels.length(); i++) {
			list.add(hotels.optJSONObject(i));
		}
		Collections.sort(list, comparator);
		JSONArray sorted = new JSONArray();
		for (JSONObject hotel : list) {
			sorted.put(hotel);
		}
		return sorted;
	}
}
