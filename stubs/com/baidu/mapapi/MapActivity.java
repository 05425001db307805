// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MapActivity): an Activity bound to the map manager.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    public boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();
}
