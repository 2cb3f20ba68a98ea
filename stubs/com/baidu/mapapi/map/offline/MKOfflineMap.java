/*
 * Stand-in for the Baidu map SDK's offline maps (the SDK and its map server cannot be had here):
 * a small built-in list of cities; what is held is kept in memory for the process. A download
 * fetches nothing: it advances by a quarter every 100 ms on the main thread, reporting each step
 * to the listener as a download update of the city, until FINISHED. remove drops a held city.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final List<MKOLSearchRecord> CITIES = Arrays.asList(new MKOLSearchRecord(131, "北京", 78_643_200),
            new MKOLSearchRecord(289, "上海", 70_254_592), new MKOLSearchRecord(257, "广州", 52_428_800),
            new MKOLSearchRecord(340, "深圳", 47_185_920), new MKOLSearchRecord(75, "成都", 41_943_040));
    /** The cities downloaded or downloading, by ID. */
    private static final Map<Integer, MKOLUpdateElement> HELD = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public void destroy() {
        listener = null;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(CITIES);
    }

    /** The held city's update info, or null. */
    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return HELD.get(cityID);
    }

    public boolean start(final int cityID) {
        boolean known = false;
        for (MKOLSearchRecord city : CITIES) {
            known |= city.cityID == cityID;
        }
        // Only IDs in the built-in list can start here, where the SDK can start any city its
        // server offers.
        if (!known || HELD.containsKey(cityID)) {
            return false;
        }
        final MKOLUpdateElement held = new MKOLUpdateElement();
        HELD.put(cityID, held);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HELD.get(cityID) != held) {
                    return; // removed meanwhile
                }
                held.ratio += 25;
                if (held.ratio >= 100) {
                    held.status = MKOLUpdateElement.FINISHED;
                } else {
                    handler.postDelayed(this, 100);
                }
                if (listener != null) {
                    listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                }
            }
        }, 100);
        return true;
    }

    public boolean remove(int cityID) {
        // Only the record is dropped here, as nothing was downloaded; the SDK's remove deletes the
        // city's offline map.
        return HELD.remove(cityID) != null;
    }
}
