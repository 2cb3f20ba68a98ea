/*
 * Plain data that the screens fill and pass to MapCallbacks.addMarker; it draws nothing itself.
 * Its id is the key the map fragments match on, so two MapMarker objects with the same id update
 * one drawn marker.
 */
package app.map;

/**
 * A marker as the screens describe it; the map fragments keep one SDK marker per id and update
 * it in place. A rotation of -1 keeps the drawn marker's rotation.
 */
public class MapMarker extends MapElement
{
	public interface OnMarkerClickListener
	{
		void onMarkerClick(MapMarker marker);
	}

	/**
	 * Package-private, so the map fragments in app.map can call it without a getter.
	 */
	OnMarkerClickListener clickListener;
	private String id;
	private String tag;
	private int type;
	private int iconRes;
	/**
	 * Starts at 0, and setIcon leaves it alone, so after a new icon is set iconRes and lastIconRes
	 * differ until the map stores the icon it drew.
	 */
	private int lastIconRes;
	private int fenceStatus;
	/**
	 * Default -1, so a newly made marker keeps whatever rotation its drawn counterpart already
	 * has.
	 */
	private float rotation = -1;
	private String title;
	private String snippet;
	private CharSequence label;
	private GeoCoordinate position;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getIconRes()
	{
		return iconRes;
	}

	public void setIcon(int iconRes)
	{
		this.iconRes = iconRes;
	}

	/** The icon the map last drew, so an unchanged icon is not drawn again. */
	public int getLastIconRes()
	{
		return lastIconRes;
	}

	public void setLastIconRes(int lastIconRes)
	{
		this.lastIconRes = lastIconRes;
	}

	/** 1 while the device is outside its fence; the marker then shows its badge. */
	public int getFenceStatus()
	{
		return fenceStatus;
	}

	public void setFenceStatus(int fenceStatus)
	{
		this.fenceStatus = fenceStatus;
	}

	public float getRotation()
	{
		return rotation;
	}

	/** The info window's text. */
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	public CharSequence getLabel()
	{
		return label;
	}

	public GeoCoordinate getPosition()
	{
		return position;
	}

	public void setPosition(GeoCoordinate position)
	{
		this.position = position;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		clickListener = listener;
	}
}
