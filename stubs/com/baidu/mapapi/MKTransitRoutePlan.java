// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKTransitRoutePlan).
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRoutePlan {
    private final int distance;
    private final List<MKLine> lines;
    final GeoPoint start;
    final GeoPoint end;

    MKTransitRoutePlan(int distance, List<MKLine> lines, GeoPoint start, GeoPoint end) {
        this.distance = distance;
        this.lines = lines;
        this.start = start;
        this.end = end;
    }

    /** Metres. */
    public int getDistance() {
        return distance;
    }

    public int getNumLines() {
        return lines.size();
    }

    public MKLine getLine(int index) {
        return lines.get(index);
    }
}
