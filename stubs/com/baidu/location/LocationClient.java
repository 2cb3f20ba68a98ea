/*
 * Stand-in for the Baidu location SDK's client (the SDK cannot be had here). While started it
 * reports this machine's location, the WGS84 point of the setting stub.location ("lat,lon"), in
 * the option's coordinate type, once and then every scan span, on the main thread. Without the
 * setting there is no fix. As with the SDK, the user's privacy consent must come first.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.coord.CoordinateConverter;
import mapstub.Viewport;

public class LocationClient {
    private static boolean privacyAgreed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = this::report;
    private BDLocationListener listener;
    private LocationClientOption option = new LocationClientOption();

    public static void setAgreePrivacy(boolean agreed) {
        privacyAgreed = agreed;
    }

    public LocationClient(Context context) throws Exception {
        if (!privacyAgreed) {
            throw new Exception("privacy consent missing");
        }
    }

    /**
     * Only one listener is kept here, each call replacing the last; the Baidu SDK keeps every
     * registered listener.
     */
    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        handler.removeCallbacks(report);
    }

    private void report() {
        double[] here = Viewport.machineLocation();
        if (here != null && listener != null) {
            double[] point = {here[1], here[0]};
            if (!"wgs84".equals(option.coorType)) {
                point = CoordinateConverter.wgs84ToGcj02(point[0], point[1]);
            }
            if ("bd09ll".equals(option.coorType)) {
                point = CoordinateConverter.gcj02ToBd09(point[0], point[1]);
            }
            listener.onReceiveLocation(new BDLocation(point[1], point[0]));
        }
        if (option.scanSpan >= 1000) {
            handler.postDelayed(report, option.scanSpan);
        }
    }
}
