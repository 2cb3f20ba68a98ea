/* Stand-in for the Amap SDK's map controls: the stand-in map draws no controls. */
package com.amap.api.maps;

public class UiSettings {
    /**
     * Ignored; the Amap SDK toggles this button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setLogoBottomMargin(int margin) {
    }
}
