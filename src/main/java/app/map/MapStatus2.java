/*
 * Snapshot of a map view: zoom, centre, and the north-east and south-west corners as GeoCoordinate
 * objects. Zoom starts at -1 and the centre and corners at null until they are set. The corner
 * setters are protected, so only subclasses or classes in this package can fill them.
 */
package app.map;

public class MapStatus2 {
	/**
	 * 缩放级别
	 */
	private float zoom = -1;
	/**
	 * 地图中心点
	 */
	private GeoCoordinate center = null;
	/**
	 * 地图东北角坐标
	 */
	private GeoCoordinate northEast;
	/**
	 * 地图西南角坐标
	 */
	private GeoCoordinate southWest;

	public MapStatus2() { }

	public float getZoom() {
		return zoom;
	}

	public GeoCoordinate getCenter() {
		return center;
	}

	public GeoCoordinate getNorthEast() {
		return northEast;
	}

	public GeoCoordinate getSouthWest() {
		return southWest;
	}

	public void setCenter(GeoCoordinate center) {
		this.center = center;
	}

	protected void setNorthEast(GeoCoordinate northEast) {
		this.northEast = northEast;
	}

	protected void setSouthWest(GeoCoordinate southWest) {
		this.southWest = southWest;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Zoom=").append(zoom).append(",");
		// Printing a coordinate calls GeoCoordinate.toString, which runs its lazy GCJ02 and BD09
		// conversions.
		sb.append("Center=(").append(center != null ? center.toString() : "null").append("),");
		sb.append("NorthEast=(").append(northEast != null ? northEast.toString() : "null").append("),");
		sb.append("SouthWest=(").append(southWest != null ? southWest.toString() : "null").append(")");
		return sb.toString();
	}
}
