package com.solravik.overlaymanager;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A map overlay holding marker items. Drawables are anchored bottom-centre on their item's point;
 * a drawable without bounds gets them from its intrinsic size. Tapping a marker focuses it and
 * tapping elsewhere clears the focus; both are reported to the focus listener.
 */
public class ManagedOverlay extends Overlay {

	public interface OnFocusChangeListener {
		/** item is null when the focus was cleared. */
		void onFocusChanged(ManagedOverlay overlay, ManagedOverlayItem item);
	}

	private final Drawable defaultMarker;
	private final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private OnFocusChangeListener onFocusChangeListener;
	private MarkerRenderer markerRenderer;
	private ManagedOverlayItem focus;

	ManagedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public ManagedOverlayItem createItem(GeoPoint point, String title) {
		return createItem(point, title, null);
	}

	public ManagedOverlayItem createItem(GeoPoint point, String title, String snippet) {
		ManagedOverlayItem item = new ManagedOverlayItem(point, title, snippet);
		items.add(item);
		return item;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	public void setCustomMarkerRenderer(MarkerRenderer renderer) {
		markerRenderer = renderer;
	}

	/** Stores the focus (null clears it) and tells the listener. */
	public void setFocus(ManagedOverlayItem item) {
		focus = item;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}

	/** Lets the renderer make the drawable of every item that has none yet. */
	void renderMarkers() {
		for (ManagedOverlayItem item : items) {
			render(item);
		}
	}

	/** Items created after populate() are rendered when first drawn or tapped. */
	private void render(ManagedOverlayItem item) {
		if (markerRenderer != null && item.getCustomRenderedDrawable() == null) {
			item.setCustomRenderedDrawable(markerRenderer.render(item, defaultMarker, items.indexOf(item)));
		}
	}

	private Drawable drawableOf(ManagedOverlayItem item) {
		render(item);
		Drawable d = item.getCustomRenderedDrawable();
		if (d == null)
			d = item.marker;
		if (d == null)
			d = defaultMarker;
		if (d != null && d.getBounds().isEmpty()) {
			int w = d.getIntrinsicWidth();
			d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		}
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		for (ManagedOverlayItem item : items) {
			Drawable d = drawableOf(item);
			if (d == null)
				continue;
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost item whose drawable covers the tapped pixel gets the focus. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			ManagedOverlayItem item = items.get(i);
			Drawable d = drawableOf(item);
			if (d == null)
				continue;
			Point at = mapView.getProjection().toPixels(item.getPoint(), null);
			Rect bounds = new Rect(d.getBounds());
			bounds.offset(at.x, at.y);
			if (bounds.contains(tap.x, tap.y)) {
				setFocus(item);
				return true;
			}
		}
		if (focus != null) {
			setFocus(null);
		}
		return false;
	}
}
