// Stand-in for the Baidu Map SDK (com.baidu.mapapi.Overlay): something drawn on a MapView.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
    /** Called from MapView.onDraw once per overlay, in list order, with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at p; true means handled, and later (lower) overlays are not asked. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
