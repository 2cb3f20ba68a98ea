/*
 * Drawing data for one line, passed to MapCallbacks.addPolyline and removePolyline; the colour and
 * width apply unless the line is dotted.
 */
package app.map;

import java.util.List;

/**
 * A line through GeoCoordinate points. Each line makes its own id, so the map fragments keep
 * one drawn line per object.
 */
public class Polyline2 extends MapElement
{
	/**
	 * Shared by all instances and raised once per construction, so the first line is polyline#1
	 * and the next polyline#2; no id repeats within a process.
	 */
	private static int count;

	private final String id = "polyline#" + (++count);
	/**
	 * Untyped list; DeviceZone fills it with GeoCoordinate values.
	 */
	private List points;
	private int color;
	private int width;
	private boolean dotted;

	public String getId()
	{
		return id;
	}

	public List getPoints()
	{
		return points;
	}

	public void setPoints(List points)
	{
		this.points = points;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	/** A dotted line is drawn with the map's arrow texture instead of the colour and width. */
	public boolean isDotted()
	{
		return dotted;
	}
}
