/* Stand-in for the Amap SDK's offline-map city: its name, size in bytes, state and percent loaded. */
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    /** Not downloaded. */
    static final int NONE = -1;

    private final String city;
    private final long size;
    int state = NONE;
    int completeCode;

    OfflineMapCity(String city, long size) {
        this.city = city;
        this.size = size;
    }

    public String getCity() {
        return city;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    public int getcompleteCode() {
        return completeCode;
    }
}
