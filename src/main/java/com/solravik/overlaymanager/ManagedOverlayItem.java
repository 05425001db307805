package com.solravik.overlaymanager;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;

/**
 * One marker of a ManagedOverlay. It is drawn with its custom rendered drawable, else its
 * marker, else the overlay's default marker.
 */
public class ManagedOverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	Drawable marker;
	private Drawable customRenderedDrawable;
	private boolean popViewClickable = true;
	private int index;

	ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** null until a drawable was rendered or set for this item. */
	public Drawable getCustomRenderedDrawable() {
		return customRenderedDrawable;
	}

	public void setCustomRenderedDrawable(Drawable customRenderedDrawable) {
		this.customRenderedDrawable = customRenderedDrawable;
	}

	public boolean isPopViewClickable() {
		return popViewClickable;
	}

	public void setPopViewClickable(boolean popViewClickable) {
		this.popViewClickable = popViewClickable;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
