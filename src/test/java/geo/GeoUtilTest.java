/*
 * Checks that GeoUtil.distance gives metres from two latitude/longitude pairs in degrees. 111195 m
 * per degree matches an Earth radius of 6371 km (6371000 × π / 180).
 */
package geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilTest {
    @Test
    public void distanceIsInMetres() {
        assertEquals(111195, GeoUtil.distance(0, 0, 1, 0), 1);
        assertEquals(11.1, GeoUtil.distance(39.9, 116.4, 39.9001, 116.4), 0.1);
        // Beijing to Shanghai
        assertEquals(1068000, GeoUtil.distance(39.9042, 116.4074, 31.2304, 121.4737), 5000);
    }
}
