// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MapController): moves and zooms a MapView.
package com.baidu.mapapi;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoom) {
        mapView.zoom = zoom;
        mapView.moved();
        return zoom;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.moved();
    }

    /** No animation: jumps to the point. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
