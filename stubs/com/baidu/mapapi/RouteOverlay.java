// Stand-in for the Baidu Map SDK (com.baidu.mapapi.RouteOverlay): shows a walking route as a straight
// line from its start to its end.
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends LineOverlay {

    public RouteOverlay(Activity activity, MapView mapView) {
        super(0xFF2E7D32);
    }

    public void setData(MKRoute route) {
        setLine(route.start, route.end);
    }
}
