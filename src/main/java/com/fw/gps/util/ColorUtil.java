/*
 * Maps small integer codes to display values: getColor turns a code into an RGB colour int, and
 * getIconResource turns a heading in degrees plus a type code into one of eight arrow drawables in
 * grey, green or blue. The two static methods share no state and need no call order.
 */
package com.fw.gps.util;

import android.graphics.Color;
import com.fw.gps.xinmai.yichen.R;

public abstract class ColorUtil {
	/**
	 * Codes 0 to 20 each have a fixed colour. Any other code, negative or above 20, falls to the
	 * default, which repeats the colour of code 0.
	 */
	public static int getColor(int code) {
		switch (code) {
		case 0:
			return Color.rgb(110, 134, 232);
		case 1:
			return Color.rgb(130, 172, 246);
		case 2:
			return Color.rgb(254, 125, 39);
		case 3:
			return Color.rgb(35, 112, 123);
		case 4:
			return Color.rgb(139, 111, 95);
		case 5:
			return Color.rgb(165, 1, 64);
		case 6:
			return Color.rgb(194, 252, 53);
		case 7:
			return Color.rgb(235, 193, 87);
		case 8:
			return Color.rgb(195, 114, 140);
		case 9:
			return Color.rgb(79, 57, 101);
		case 10:
			return Color.rgb(45, 0, 154);
		case 11:
			return Color.rgb(53, 109, 242);
		case 12:
			return Color.rgb(228, 91, 38);
		case 13:
			return Color.rgb(84, 36, 13);
		case 14:
			return Color.rgb(179, 230, 138);
		case 15:
			return Color.rgb(5, 5, 5);
		case 16:
			return Color.rgb(168, 10, 26);
		case 17:
			return Color.rgb(238, 170, 37);
		case 18:
			return Color.rgb(18, 25, 54);
		case 19:
			return Color.rgb(148, 148, 148);
		case 20:
			return Color.rgb(29, 95, 47);
		default:
			return Color.rgb(110, 134, 232);
		}

	}

	/**
	 * The heading is matched against 45-degree sectors centred on 0, 45 and so on up to 315,
	 * tested clockwise from north. Each boundary belongs to the lower sector, so 22 gives the 0
	 * icon and 23 the 45 icon. For example, 100 fails the first three tests until 67.5 < 100 <=
	 * 112.5 picks the 90 icon, and 350 passes > 337.5 and wraps to the 0 icon. Values from 293 to
	 * 337, and any value no earlier test matches, end on the 315 icon.
	 */
	public static int getIconResource(int orientation, int type) {
		// Types 0, 3, 4, 5 and 6 use the grey set, type 1 the green set, and every other type the
		// blue set. The sector tests are identical in all three branches.
		if (type == 3 || type == 0 || type == 4 || type == 5 || type == 6) {
			// 北, 东北, 东, 东南, 南, 西南, 西, 西北
			return (orientation >= 0 && orientation <= 22.5) ? R.drawable.dir_grey_0
					: ((orientation > 22.5 && orientation <= 67.5) ? R.drawable.dir_grey_45
							: ((orientation > 67.5 && orientation <= 112.5) ? R.drawable.dir_grey_90
									: ((orientation > 112.5 && orientation <= 157.5) ? R.drawable.dir_grey_135
											: ((orientation > 157.5 && orientation <= 202.5) ? R.drawable.dir_grey_180
													: ((orientation > 202.5 && orientation <= 247.5) ? R.drawable.dir_grey_225
															: ((orientation > 247.5 & orientation <= 292.5) ? R.drawable.dir_grey_270
																	: ((orientation > 337.5) ? R.drawable.dir_grey_0
																			: R.drawable.dir_grey_315)))))));
		} else if (type == 1) {
			return (orientation >= 0 && orientation <= 22.5) ? R.drawable.dir_green_0
					: ((orientation > 22.5 && orientation <= 67.5) ? R.drawable.dir_green_45
							: ((orientation > 67.5 && orientation <= 112.5) ? R.drawable.dir_green_90
									: ((orientation > 112.5 && orientation <= 157.5) ? R.drawable.dir_green_135
											: ((orientation > 157.5 && orientation <= 202.5) ? R.drawable.dir_green_180
													: ((orientation > 202.5 && orientation <= 247.5) ? R.drawable.dir_green_225
															: ((orientation > 247.5 & orientation <= 292.5) ? R.drawable.dir_green_270
																	: ((orientation > 337.5) ? R.drawable.dir_green_0
																			: R.drawable.dir_green_315)))))));
		} else {
			return (orientation >= 0 && orientation <= 22.5) ? R.drawable.dir_blue_0
					: ((orientation > 22.5 && orientation <= 67.5) ? R.drawable.dir_blue_45
							: ((orientation > 67.5 && orientation <= 112.5) ? R.drawable.dir_blue_90
									: ((orientation > 112.5 && orientation <= 157.5) ? R.drawable.dir_blue_135
											: ((orientation > 157.5 && orientation <= 202.5) ? R.drawable.dir_blue_180
													: ((orientation > 202.5 && orientation <= 247.5) ? R.drawable.dir_blue_225
															: ((orientation > 247.5 & orientation <= 292.5) ? R.drawable.dir_blue_270
																	: ((orientation > 337.5) ? R.drawable.dir_blue_0
																			: R.drawable.dir_blue_315)))))));
		}
	}
}
