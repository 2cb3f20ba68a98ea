/*
 * Checks GeoCoordinate's conversions, measured with GeoUtil: a point inside China is moved from
 * WGS-84 to GCJ-02 and BD-09 and back, and a London point is checked to get no offset.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import geo.GeoUtil;

public class GeoCoordinateTest {
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        return GeoUtil.distance(lat1, lon1, lat2, lon2);
    }

    @Test
    public void wgs84ToGcj02ToBd09AndBackStaysWithinMetres() {
        // Built with 1 from WGS-84 values; below, 2 is used with GCJ-02 values and 3 with BD-09
        // values.
        GeoCoordinate wgs = new GeoCoordinate(1, 39.9087, 116.3975);
        double gcjLat = wgs.getGcj02Lat();
        double gcjLon = wgs.getGcj02Lon();
        // the offsets inside China are hundreds of metres
        double offset = metres(39.9087, 116.3975, gcjLat, gcjLon);
        assertTrue("gcj02 offset " + offset, offset > 100 && offset < 1000);
        assertTrue(metres(gcjLat, gcjLon, wgs.getBd09Lat(), wgs.getBd09Lon()) > 100);

        GeoCoordinate fromBd09 = new GeoCoordinate(3, wgs.getBd09Lat(), wgs.getBd09Lon());
        // The reverse conversions are approximate, so the round trips are held to within 2 m
        // rather than to equality.
        assertTrue(metres(gcjLat, gcjLon, fromBd09.getGcj02Lat(), fromBd09.getGcj02Lon()) < 2);
        assertTrue(metres(39.9087, 116.3975, fromBd09.getWgs84Lat(), fromBd09.getWgs84Lon()) < 2);
        GeoCoordinate fromGcj02 = new GeoCoordinate(2, gcjLat, gcjLon);
        assertTrue(metres(39.9087, 116.3975, fromGcj02.getWgs84Lat(), fromGcj02.getWgs84Lon()) < 2);
    }

    @Test
    public void noChinaOffsetOutsideChina() {
        GeoCoordinate london = new GeoCoordinate(1, 51.5007, -0.1246);
        // Outside China the GCJ-02 values equal the input exactly, with delta 0, and the reverse
        // conversion does too.
        assertEquals(51.5007, london.getGcj02Lat(), 0);
        assertEquals(-0.1246, london.getGcj02Lon(), 0);
        GeoCoordinate fromGcj02 = new GeoCoordinate(2, 51.5007, -0.1246);
        assertEquals(51.5007, fromGcj02.getWgs84Lat(), 0);
        assertEquals(-0.1246, fromGcj02.getWgs84Lon(), 0);
    }
}
