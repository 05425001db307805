// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKPoiResult).
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
    private final ArrayList<MKPoiInfo> pois;

    MKPoiResult(ArrayList<MKPoiInfo> pois) {
        this.pois = pois;
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return pois;
    }
}
