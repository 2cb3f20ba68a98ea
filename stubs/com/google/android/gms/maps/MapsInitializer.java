/* Stand-in for the Google Maps SDK's initializer: the stand-in map needs no set-up. */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}
