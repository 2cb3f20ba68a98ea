/* Stand-in for the Amap SDK's offline-map states: the two the stand-in manager reports. */
package com.amap.api.maps.offlinemap;

public class OfflineMapStatus {
    public static final int LOADING = 0;
    public static final int SUCCESS = 4;
}
