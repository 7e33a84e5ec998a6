// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.geocoder;

/** 兴趣面（此替身：半径内的地点本身），面积未知为 0。 */
public class AoiItem {
    private final String aoiName;
    private final float aoiArea;

    AoiItem(String aoiName, float aoiArea) {
        this.aoiName = aoiName;
        this.aoiArea = aoiArea;
    }

    public String getAoiName() {
        return aoiName;
    }

    public float getAoiArea() {
        return aoiArea;
    }
}
