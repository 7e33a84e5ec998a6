// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/** 地图上的标记；气泡的显示、隐藏和移除交给所属的 AMap。 */
public final class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private Object object;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }

    public String getTitle() {
        return options.title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
