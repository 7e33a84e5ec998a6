// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** 逆地理编码请求：坐标、搜索半径（米）和坐标系（此替身只有 GeocodeSearch.AMAP）。 */
public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
