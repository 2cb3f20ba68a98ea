/* Stand-in for the Baidu search SDK's place near a point: name, direction and distance in metres. */
package com.baidu.mapapi.search.core;

public class PoiInfo {
    private final String name;
    private final String direction;
    private final int distance;

    public PoiInfo(String name, String direction, int distance) {
        this.name = name;
        this.direction = direction;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        return direction;
    }

    public int getDistance() {
        return distance;
    }
}
