/*
 * A plain holder of public fields with no logic, written and read directly by the screens. Numbers
 * start at zero, booleans at false and references at null, except for the two status strings.
 */
package model;

/**
 * A device's live position and status as the map screens fill it from the server's replies.
 * Not the stored list entry device.DeviceInfo. Each screen uses its own names: Monitoring and
 * DeviceTracking the first of each pair below, DeviceHistoryView the second.
 */
public class DeviceInfo
{
    public int id;
    public int deviceId;
    public String name;
    public String deviceName;
    public String positionTime;
    public String pointTime;
    public int model;
    public double lat;
    public double latitude;
    public double lng;
    public double longitude;
    public String sn;
    /**
     * Heading in degrees, as text; icon is the same on the history screen.
     */
    public String course;
    public String icon;
    public String altitude;
    public String work;
    /**
     * 1 while the device is outside its fence.
     */
    public int qfbj;
    public int fenceStatus;
    public double speed;
    public int gpsType;
    public int locationType;
    public boolean stopped;
    public boolean parked;
    /**
     * Minutes stopped, as text.
     */
    public String stm;
    public String stopTime;
    /**
     * Minutes offline, as text.
     */
    public String ofl;
    public int status;
    public int iconState;
    /**
     * Starts empty, not null, so joining it into displayed text never produces the word null.
     */
    public String statusDetail = "";
    public String statusSuffix = "";
    public String iccid;
    /**
     * Distance from the first history point.
     */
    public double distance;
}
