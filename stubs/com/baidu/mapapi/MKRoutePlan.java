// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKRoutePlan).
package com.baidu.mapapi;

import java.util.List;

public class MKRoutePlan {
    private final List<MKRoute> routes;

    MKRoutePlan(List<MKRoute> routes) {
        this.routes = routes;
    }

    public MKRoute getRoute(int index) {
        return routes.get(index);
    }
}
