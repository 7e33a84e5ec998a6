// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** 相机变化：新的中心点，zoom 为 NaN 时保持当前缩放级别。 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
