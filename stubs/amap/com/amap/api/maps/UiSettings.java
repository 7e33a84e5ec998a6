// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

/**
 * 地图控件与手势开关。此替身没有缩放按钮、定位按钮和比例尺，也不旋转、不倾斜，
 * 这些开关只被记下；拖动平移看 scrollGesturesEnabled。
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled;
    private boolean scaleControlsEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {}

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

    public boolean isScaleControlsEnabled() { return scaleControlsEnabled; }

    public void setScaleControlsEnabled(boolean enabled) { scaleControlsEnabled = enabled; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public boolean isScrollGesturesEnabled() { return scrollGesturesEnabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    public boolean isZoomGesturesEnabled() { return zoomGesturesEnabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }
}
