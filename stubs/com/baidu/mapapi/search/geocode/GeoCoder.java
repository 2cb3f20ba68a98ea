/*
 * Stand-in for the Baidu search SDK's geocoder (the SDK and its address service cannot be had
 * here). It answers a point-to-address request, on the main thread, with the point itself written
 * as an address ("39.91512N 116.40369E"), and no places near it.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Locale;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        double lat = option.location.latitude;
        double lng = option.location.longitude;
        String address = String.format(Locale.US, "%.5f%s %.5f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
        OnGetGeoCoderResultListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> target.onGetReverseGeoCodeResult(
                new ReverseGeoCodeResult(address, Collections.emptyList())));
        // Always true here, whatever the point; the SDK returns false when the request could not
        // be sent.
        return true;
    }
}
