// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKPoiInfo): one place found by a POI search.
package com.baidu.mapapi;

public class MKPoiInfo {
    public GeoPoint pt;
    public String name;
    public String phoneNum;
}
