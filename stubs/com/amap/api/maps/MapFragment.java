/*
 * Stand-in for the Amap SDK's map fragment (the SDK cannot be had here): a plain view in the
 * map's background colour. Its AMap exists from construction, as the caller reads it at once.
 */
package com.amap.api.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final AMap map = new AMap();

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.attach(new View(inflater.getContext()));
    }
}
