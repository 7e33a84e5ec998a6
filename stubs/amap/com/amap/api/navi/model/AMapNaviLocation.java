// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi.model;

/** 导航中的车辆位置：坐标、朝向（度，正北为 0 顺时针）和速度（km/h）。 */
public class AMapNaviLocation {
    private final NaviLatLng coord;
    private final float bearing;
    private final float speed;

    public AMapNaviLocation(NaviLatLng coord, float bearing, float speed) {
        this.coord = coord;
        this.bearing = bearing;
        this.speed = speed;
    }

    public NaviLatLng getCoord() {
        return coord;
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }
}
