// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi.model;

import java.util.List;

/** 算出的路线：沿途坐标点和总长度（米）。 */
public class AMapNaviPath {
    private final List<NaviLatLng> coordList;
    private final int allLength;

    public AMapNaviPath(List<NaviLatLng> coordList, int allLength) {
        this.coordList = coordList;
        this.allLength = allLength;
    }

    public List<NaviLatLng> getCoordList() {
        return coordList;
    }

    public NaviLatLng getStartPoint() {
        return coordList.get(0);
    }

    public NaviLatLng getEndPoint() {
        return coordList.get(coordList.size() - 1);
    }

    public int getAllLength() {
        return allLength;
    }
}
