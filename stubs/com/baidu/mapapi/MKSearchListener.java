// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKSearchListener). Results arrive on the main thread;
// a non-zero error comes with a null result.
package com.baidu.mapapi;

public interface MKSearchListener {
    void onGetAddrResult(MKAddrInfo result, int error);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

    void onGetPoiResult(MKPoiResult result, int type, int error);

    void onGetTransitRouteResult(MKTransitRouteResult result, int error);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

    void onGetBusDetailResult(MKBusLineResult result, int error);

    void onGetSuggestionResult(MKSuggestionResult result, int error);

    void onGetRGCShareUrlResult(String url, int error);

    void onGetPoiDetailSearchResult(int type, int error);
}
