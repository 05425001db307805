// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKTransitRouteResult).
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRouteResult {
    private final MKPlanNode start;
    private final List<MKTransitRoutePlan> plans;

    MKTransitRouteResult(MKPlanNode start, List<MKTransitRoutePlan> plans) {
        this.start = start;
        this.plans = plans;
    }

    public MKTransitRoutePlan getPlan(int index) {
        return plans.get(index);
    }

    public int getNumPlan() {
        return plans.size();
    }

    public MKPlanNode getStart() {
        return start;
    }
}
