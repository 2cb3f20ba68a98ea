/*
 * Stand-in for the Baidu map SDK's map fragment (the SDK cannot be had here). Its map view and
 * map exist once the fragment's view is made, and not before, as with the SDK.
 */
package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final BaiduMap map = new BaiduMap();
    private volatile MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public BaiduMap getBaiduMap() {
        return mapView != null ? map : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map.attach(view);
        mapView = view;
        return view;
    }
}
