// Stand-in for the Baidu Map SDK (com.baidu.mapapi.TransitOverlay): shows a transit plan as a straight
// line from its start to its end.
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends LineOverlay {

    public TransitOverlay(Activity activity, MapView mapView) {
        super(0xFF1565C0);
    }

    public void setData(MKTransitRoutePlan plan) {
        setLine(plan.start, plan.end);
    }
}
