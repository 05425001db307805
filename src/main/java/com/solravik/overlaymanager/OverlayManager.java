package com.solravik.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates ManagedOverlays on one map and keeps track of them.
 */
public class OverlayManager {

	private final MapView mapView;
	private final List<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	/** Adds a new overlay on top of the map's overlays. name is only a label. */
	public ManagedOverlay createOverlay(String name, Drawable defaultMarker) {
		ManagedOverlay overlay = new ManagedOverlay(defaultMarker);
		overlays.add(overlay);
		mapView.getOverlays().add(overlay);
		return overlay;
	}

	/** Removes every overlay made here from the map. */
	public void clearAllOverlay() {
		mapView.getOverlays().removeAll(overlays);
		overlays.clear();
	}

	/** Renders the markers of all items created so far and redraws the map. */
	public void populate() {
		for (ManagedOverlay overlay : overlays) {
			overlay.renderMarkers();
		}
		mapView.invalidate();
	}
}
