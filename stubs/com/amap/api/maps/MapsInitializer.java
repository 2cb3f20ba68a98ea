/* Stand-in for the Amap SDK's initializer: the stand-in map needs no set-up. */
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public class MapsInitializer {
    public static void initialize(Context context) throws RemoteException {
    }
}
