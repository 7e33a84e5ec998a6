// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, Float.NaN);
    }
}
