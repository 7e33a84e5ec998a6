// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/** 地图上的折线。 */
public final class Polyline {
    private final AMap map;
    private final PolylineOptions options;

    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
