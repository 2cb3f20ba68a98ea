/*
 * Stateless; with this radius, one degree of latitude along a meridian comes out at about 111,195
 * m.
 */
package geo;

/**
 * Great-circle distance in metres between two points given in degrees (haversine).
 */
public class GeoUtil
{
	private static final double EARTH_RADIUS = 6371008.8;

	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The min keeps asin's argument at most 1 when rounding pushes it above, which would
		// otherwise give NaN for nearly opposite points.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
