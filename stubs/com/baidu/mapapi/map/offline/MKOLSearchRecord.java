/* Stand-in for the Baidu map SDK's offline-map city record: its ID, name and size in bytes. */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public long size;

    MKOLSearchRecord(int cityID, String cityName, long size) {
        this.cityID = cityID;
        this.cityName = cityName;
        this.size = size;
    }
}
