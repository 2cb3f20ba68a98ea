/* Stand-in for the Baidu map SDK's offline-map update info of a held city: its state and percent loaded. */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int FINISHED = 4;

    public int status = DOWNLOADING;
    public int ratio;
}
