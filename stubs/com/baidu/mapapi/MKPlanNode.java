// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKPlanNode): a route end, by name and/or point.
package com.baidu.mapapi;

public class MKPlanNode {
    public String name;
    public GeoPoint pt;
}
