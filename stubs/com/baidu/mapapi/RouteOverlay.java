// Stand-in for the Baidu Map SDK (com.baidu.mapapi.RouteOverlay): shows a walking route as a straight
// line from its start to its end.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MKRoute route;

    public RouteOverlay(Activity activity, MapView mapView) {
        paint.setColor(0xFF2E7D32);
        paint.setStrokeWidth(6);
    }

    public void setData(MKRoute route) {
        this.route = route;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (route == null) {
            return;
        }
        Point a = mapView.getProjection().toPixels(route.start, null);
        Point b = mapView.getProjection().toPixels(route.end, null);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }
}
