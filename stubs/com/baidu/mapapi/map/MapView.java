/* Stand-in for the Baidu map SDK's map view: a plain view in the map's background colour, without controls. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    public MapView(Context context) {
        super(context);
    }

    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }
}
