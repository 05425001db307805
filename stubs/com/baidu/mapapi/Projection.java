// Stand-in for the Baidu Map SDK (com.baidu.mapapi.Projection): a linear projection around the map's centre.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Pixels per microdegree: 256 pixels span 360 degrees at zoom 0, doubling per level. */
    private double scale() {
        return 256.0 * Math.pow(2, mapView.zoom) / 360e6;
    }

    public GeoPoint fromPixels(int x, int y) {
        double s = scale();
        int lat = mapView.center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) / s);
        int lon = mapView.center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) / s);
        return new GeoPoint(lat, lon);
    }

    /** Writes the point's pixel position into out (a new Point when out is null) and returns it. */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double s = scale();
        out.x = mapView.getWidth() / 2
                + (int) Math.round((in.getLongitudeE6() - mapView.center.getLongitudeE6()) * s);
        out.y = mapView.getHeight() / 2
                - (int) Math.round((in.getLatitudeE6() - mapView.center.getLatitudeE6()) * s);
        return out;
    }
}
