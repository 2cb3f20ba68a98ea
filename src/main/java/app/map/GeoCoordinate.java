/*
 * Holds one point in three coordinate systems. The constructor stores the input pair, fills the
 * slot for the given coorType and derives WGS84 from it. GCJ02 and BD09 are filled lazily by their
 * getters through computeGcj02 and computeBd09, which cache results in the fields, so reading a
 * getter can change the object. A (0, 0) pair marks a slot as not yet computed, so a point that
 * truly sits at (0, 0) in that system is converted again on each call.
 */
package app.map;

import app.coord.CoordinateConverter;

public class GeoCoordinate
{

	/*
	 * WGS84:地球坐标系,国际上通用的坐标系。
	 * GCJ02:中国坐标偏移标准,由WGS84加密而成。
	 * BD09:百度坐标,在GCJ-02的基础上进行了二次加密处理。
	 */
	private double inputLat;
	private double inputLon;

	private double wgs84Lat;
	private double wgs84Lon;
	private double gcj02Lon;
	private double gcj02Lat;
	private double bd09Lat;
	private double bd09Lon;

	/*
	 * lat:纬度
	 * lon:经度
	 */
	public GeoCoordinate(int coorType, double lat, double lon)
	{
		inputLat = lat;
		inputLon = lon;
		// Type 1 is WGS84, 2 is GCJ02 and 3 is BD09; type 3 chains BD09 to GCJ02 to WGS84 and
		// caches the middle step. Any other value leaves every system field at 0, so only
		// getInputLat and getInputLon carry the point.
		switch (coorType)
		{
			case 1:
				wgs84Lat = lat;
				wgs84Lon = lon;
				break;
			case 2:
				gcj02Lat = lat;
				gcj02Lon = lon;
				// CoordinateConverter takes and returns (lon, lat): index 0 is longitude, index 1 latitude.
				double[] conResult = CoordinateConverter.gcj02ToWgs84(gcj02Lon, gcj02Lat);
				wgs84Lat = conResult[1];
				wgs84Lon = conResult[0];
				break;
			case 3:
				bd09Lat = lat;
				bd09Lon = lon;
				conResult = CoordinateConverter.bd09ToGcj02(bd09Lon, bd09Lat);
				gcj02Lat = conResult[1];
				gcj02Lon = conResult[0];
				conResult = CoordinateConverter.gcj02ToWgs84(gcj02Lon, gcj02Lat);
				wgs84Lat = conResult[1];
				wgs84Lon = conResult[0];
				break;
		}
	}

	private void computeBd09()
	{
		// The GCJ02 step from WGS84 runs only when GCJ02 is also unset, so input given as GCJ02 or
		// BD09 converts directly from its cached GCJ02 pair.
		if (bd09Lat == 0 && bd09Lon == 0)
		{
			if (gcj02Lat == 0 && gcj02Lon == 0)
			{
				double[] conResult = CoordinateConverter.wgs84ToGcj02(wgs84Lon, wgs84Lat);
				gcj02Lat = conResult[1];
				gcj02Lon = conResult[0];
			}
			double[] conResult = CoordinateConverter.gcj02ToBd09(gcj02Lon, gcj02Lat);
			bd09Lat = conResult[1];
			bd09Lon = conResult[0];
		}
	}

	private void computeGcj02()
	{
		if (gcj02Lat == 0 && gcj02Lon == 0)
		{
			double[] conResult = CoordinateConverter.wgs84ToGcj02(wgs84Lon, wgs84Lat);
			gcj02Lat = conResult[1];
			gcj02Lon = conResult[0];
		}
	}

	public double getBd09Lat()
	{
		computeBd09();
		return bd09Lat;
	}

	public double getBd09Lon()
	{
		computeBd09();
		return bd09Lon;
	}

	public double getGcj02Lat()
	{
		computeGcj02();
		return gcj02Lat;
	}

	public double getGcj02Lon()
	{
		computeGcj02();
		return gcj02Lon;
	}

	public double getInputLat()
	{
		return inputLat;
	}


	public double getInputLon()
	{
		return inputLon;
	}


	public double getWgs84Lat()
	{
		return wgs84Lat;
	}


	public double getWgs84Lon()
	{
		return wgs84Lon;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("WGS84Lat=").append(getWgs84Lat()).append(",");
		sb.append("WGS84Lon=").append(getWgs84Lon()).append(",");
		sb.append("GCJ02Lat=").append(getGcj02Lat()).append(",");
		sb.append("GCJ02Lon=").append(getGcj02Lon()).append(",");
		sb.append("BD09Lat=").append(getBd09Lat()).append(",");
		sb.append("BD09Lon=").append(getBd09Lon());
		return sb.toString();
	}

}
