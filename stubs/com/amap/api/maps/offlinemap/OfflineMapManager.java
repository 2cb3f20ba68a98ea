/*
 * Stand-in for the Amap SDK's offline-map manager (the SDK and its map server cannot be had here):
 * a small built-in list of cities whose state is kept in memory for the process. A download
 * fetches nothing: it advances by a quarter every 100 ms on the main thread, reporting each step
 * to the listener, until SUCCESS; remove resets the city and reports it the same way.
 */
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String cityName);

        void onRemove(boolean success, String cityName, String message);
    }

    private static final List<OfflineMapCity> CITIES = Arrays.asList(new OfflineMapCity("北京", 78_643_200),
            new OfflineMapCity("上海", 70_254_592), new OfflineMapCity("广州", 52_428_800),
            new OfflineMapCity("深圳", 47_185_920), new OfflineMapCity("成都", 41_943_040));

    private final OfflineMapDownloadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return new ArrayList<>(CITIES);
    }

    private OfflineMapCity find(String cityName) {
        for (OfflineMapCity city : CITIES) {
            if (city.getCity().equals(cityName)) {
                return city;
            }
        }
        return null;
    }

    public void downloadByCityName(String cityName) {
        final OfflineMapCity city = find(cityName);
        if (city == null || city.state != OfflineMapCity.NONE) {
            return;
        }
        city.state = OfflineMapStatus.LOADING;
        city.completeCode = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (city.state != OfflineMapStatus.LOADING) {
                    return; // removed meanwhile
                }
                city.completeCode += 25;
                if (city.completeCode >= 100) {
                    city.state = OfflineMapStatus.SUCCESS;
                } else {
                    handler.postDelayed(this, 100);
                }
                listener.onDownload(city.state, city.completeCode, city.getCity());
            }
        }, 100);
    }

    public void remove(final String cityName) {
        final OfflineMapCity city = find(cityName);
        final boolean held = city != null && city.state != OfflineMapCity.NONE;
        if (held) {
            city.state = OfflineMapCity.NONE;
            city.completeCode = 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemove(held, cityName, "");
            }
        });
    }
}
