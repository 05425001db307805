// Part of the Baidu Map SDK stand-in: a route drawn as a straight line from its start to its end.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

abstract class LineOverlay extends Overlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint start;
    private GeoPoint end;

    LineOverlay(int color) {
        paint.setColor(color);
        paint.setStrokeWidth(6);
    }

    void setLine(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (start == null) {
            return;
        }
        Point a = mapView.getProjection().toPixels(start, null);
        Point b = mapView.getProjection().toPixels(end, null);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }
}
