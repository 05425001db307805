// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKLine): one bus or metro ride of a transit plan.
package com.baidu.mapapi;

public class MKLine {
    private final String title;
    private final int numViaStops;

    MKLine(String title, int numViaStops) {
        this.title = title;
        this.numViaStops = numViaStops;
    }

    public int getNumViaStops() {
        return numViaStops;
    }

    /** For example "1路(甲-乙)". */
    public String getTitle() {
        return title;
    }
}
