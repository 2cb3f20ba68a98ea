/*
 * Keeps the map mode as static state that configure writes and every other method reads, so
 * configure must run before fragments are created or coordinates wrapped.
 */
package app.map;

/**
 * The map fragment a screen holds, and the map mode that picks its provider. configure sets the
 * mode at login (or when the user changes the map type, before the map screens are built
 * again): 1 Baidu, 2 Google, 3 Amap, 4 Amap with Google tiles, 5 Amap with Tianditu tiles;
 * subType 1 is the normal layer and 2 satellite. The server is told getMapTypeName() and gives
 * positions in that map's coordinate system, which toCoordinate wraps.
 */
public abstract class BaseMapFragment extends BaseFragment implements MapCallbacks
{
	/**
	 * Indexed by mode, like COORDINATE_TYPES, so modes 4 and 5 report their tile source rather
	 * than Amap; a mode outside 0 to 5 throws here and in toCoordinate.
	 */
	private static final String[] NAMES = {"", "Baidu", "Google", "Amap", "Google", "Tianditu"};
	// GeoCoordinate type by mode: 1 WGS84, 2 GCJ02, 3 BD09
	private static final int[] COORDINATE_TYPES = {0, 3, 2, 2, 2, 1};

	private static int mode = 1;
	private static int subType = 1;

	public static void configure(int mode, int subType)
	{
		BaseMapFragment.mode = mode;
		BaseMapFragment.subType = subType;
	}

	/** A new map fragment of the current mode, holding an empty status until its map is ready. */
	public static BaseMapFragment createMapFragment()
	{
		BaseMapFragment fragment;
		if (mode == 1)
		{
			fragment = BaiduMapFragment.create();
		}
		else if (mode == 2)
		{
			fragment = GoogleMapFragment.newInstance();
		}
		else
		{
			// Modes 3, 4, 5 and any other value land here; mode 4, for example, gives an Amap
			// fragment, the name Google and GCJ02 coordinates.
			fragment = AmapMapFragment.create();
		}
		fragment.setMapStatus(new MapStatus2());
		fragment.setMapMode(mode, subType);
		return fragment;
	}

	public static GeoCoordinate toCoordinate(double lat, double lng)
	{
		return new GeoCoordinate(COORDINATE_TYPES[mode], lat, lng);
	}

	public static String getMapTypeName()
	{
		return NAMES[mode];
	}

	/** The map mode this fragment draws in. */
	public int getMapType()
	{
		// Reads the current static mode, so after a later configure this can differ from the mode
		// passed to this fragment's setMapMode.
		return mode;
	}
}
