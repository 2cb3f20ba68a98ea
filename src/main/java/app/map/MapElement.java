/*
 * Common base for drawable map items: it holds the provider-side object the element was drawn as,
 * and the marker type codes that MapMarker.setType takes.
 */
package app.map;

/**
 * Base of everything the map fragments draw (markers and polylines): the SDK object it is drawn
 * as, and the marker types.
 */
public abstract class MapElement
{
	/** Icon turned by the marker's rotation when it is first drawn. */
	public static final int TYPE_ICON_ROTATED = 1;
	/** Icon centred on the point. */
	public static final int TYPE_ICON = 2;
	/** Icon with the label. */
	public static final int TYPE_LABELED = 3;
	/** Icon with the label, standing on the point. */
	public static final int TYPE_LABELED_BOTTOM = 4;

	/**
	 * Null until a map draws the element; it is held as Object, so this class names no SDK type.
	 */
	private Object overlay;

	public Object getOverlay()
	{
		return overlay;
	}

	public void setOverlay(Object overlay)
	{
		this.overlay = overlay;
	}
}
