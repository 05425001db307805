// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKDrivingRouteResult): the app never receives or reads one.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
