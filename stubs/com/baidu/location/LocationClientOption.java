/* Stand-in for the Baidu location SDK's client settings: the coordinate type and the interval between fixes. */
package com.baidu.location;

public class LocationClientOption {
    public enum FirstLocType { SPEED_IN_FIRST_LOC }

    String coorType = "gcj02";
    int scanSpan;

    public void setFirstLocType(FirstLocType type) {
    }

    /**
     * Ignored here; in the Baidu SDK it turns GNSS positioning on.
     */
    public void setOpenGnss(boolean open) {
    }

    /** "gcj02", "bd09ll" or "wgs84". */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationNotify(boolean notify) {
    }

    /** Milliseconds between fixes; below 1000 there is one fix only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
