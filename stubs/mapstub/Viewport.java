/*
 * Part of the map SDK stand-ins, not an SDK class: the Web-Mercator camera sums the stand-in maps
 * share (256-pixel tiles), and the machine location their location services report.
 */
package mapstub;

import android.view.View;

public final class Viewport {
    private static final double LAT_LIMIT = 85.0511;

    private Viewport() {
    }

    private static double scale(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    private static double x(double lon, double zoom) {
        return (lon + 180) / 360 * scale(zoom);
    }

    private static double y(double lat, double zoom) {
        double s = Math.sin(Math.toRadians(Math.max(-LAT_LIMIT, Math.min(LAT_LIMIT, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale(zoom);
    }

    private static double lon(double x, double zoom) {
        return x / scale(zoom) * 360 - 180;
    }

    private static double lat(double y, double zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale(zoom)))));
    }

    /** The view's size in pixels; one tile before it is laid out. */
    private static int[] size(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return new int[]{256, 256};
        }
        return new int[]{view.getWidth(), view.getHeight()};
    }

    /** {north, east, south, west} that the view shows around (lat, lon) at zoom. */
    public static double[] bounds(View view, double lat, double lon, double zoom) {
        int[] size = size(view);
        double cx = x(lon, zoom);
        double cy = y(lat, zoom);
        return new double[]{lat(cy - size[1] / 2.0, zoom), lon(cx + size[0] / 2.0, zoom),
                lat(cy + size[1] / 2.0, zoom), lon(cx - size[0] / 2.0, zoom)};
    }

    /**
     * The camera {lat, lon, zoom} after a move from camera: to fit box {north, east, south, west,
     * padding} when given, else to target {lat, lon} when given, and to zoom unless it is NaN.
     * The zoom stays within [min, max].
     */
    public static double[] move(View view, double[] camera, double[] box, double[] target, double zoom,
                                double min, double max) {
        double[] result = {camera[0], camera[1], Double.isNaN(zoom) ? camera[2] : zoom};
        if (target != null) {
            result[0] = target[0];
            result[1] = target[1];
        }
        if (box != null) {
            int[] size = size(view);
            double width = Math.max(1, size[0] - 2 * box[4]);
            double height = Math.max(1, size[1] - 2 * box[4]);
            double dx = Math.max(x(box[1], 0) - x(box[3], 0), 1e-9);
            double dy = Math.max(y(box[2], 0) - y(box[0], 0), 1e-9);
            result[0] = lat((y(box[0], 0) + y(box[2], 0)) / 2, 0);
            result[1] = (box[1] + box[3]) / 2;
            result[2] = Math.log(Math.min(width / dx, height / dy)) / Math.log(2);
        }
        result[2] = Math.max(min, Math.min(max, result[2]));
        return result;
    }

    /** box {north, east, south, west} grown to hold (lat, lon); a new box when box is null. */
    public static double[] include(double[] box, double lat, double lon) {
        if (box == null) {
            return new double[]{lat, lon, lat, lon};
        }
        return new double[]{Math.max(box[0], lat), Math.max(box[1], lon), Math.min(box[2], lat), Math.min(box[3], lon)};
    }

    /** This machine's WGS84 {lat, lon}, from the setting stub.location ("lat,lon"); null when unset. */
    public static double[] machineLocation() {
        String value = System.getProperty("stub.location");
        if (value == null || !value.contains(",")) {
            return null;
        }
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }
}
