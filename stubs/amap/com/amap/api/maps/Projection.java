// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.LatLng;

/** 经纬度与 MapView 内像素坐标的换算（当前相机下的 Mercator 投影）。 */
public final class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        PointF p = map.toScreen(latLng);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return map.fromScreen(point.x, point.y);
    }
}
