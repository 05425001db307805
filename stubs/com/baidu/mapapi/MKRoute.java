// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKRoute): a walking route with its steps.
package com.baidu.mapapi;

import java.util.List;

public class MKRoute {
    private final int distance;
    private final List<MKStep> steps;
    final GeoPoint start;
    final GeoPoint end;

    MKRoute(int distance, List<MKStep> steps, GeoPoint start, GeoPoint end) {
        this.distance = distance;
        this.steps = steps;
        this.start = start;
        this.end = end;
    }

    /** Metres. */
    public int getDistance() {
        return distance;
    }

    public int getNumSteps() {
        return steps.size();
    }

    public MKStep getStep(int index) {
        return steps.get(index);
    }
}
