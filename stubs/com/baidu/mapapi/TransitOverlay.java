// Stand-in for the Baidu Map SDK (com.baidu.mapapi.TransitOverlay): shows a transit plan as a straight
// line from its start to its end.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class TransitOverlay extends Overlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MKTransitRoutePlan plan;

    public TransitOverlay(Activity activity, MapView mapView) {
        paint.setColor(0xFF1565C0);
        paint.setStrokeWidth(6);
    }

    public void setData(MKTransitRoutePlan plan) {
        this.plan = plan;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (plan == null) {
            return;
        }
        Point a = mapView.getProjection().toPixels(plan.start, null);
        Point b = mapView.getProjection().toPixels(plan.end, null);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }
}
