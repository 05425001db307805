// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKWalkingRouteResult).
package com.baidu.mapapi;

import java.util.List;

public class MKWalkingRouteResult {
    private final MKPlanNode start;
    private final List<MKRoutePlan> plans;

    MKWalkingRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
        this.start = start;
        this.plans = plans;
    }

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }

    public MKPlanNode getStart() {
        return start;
    }
}
