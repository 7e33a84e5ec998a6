// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.core;

/** 兴趣点：名称、类型编码、坐标、省/市/区和地址（snippet），逆地理编码时带距离（米）。 */
public class PoiItem {
    private final String title;
    private final String typeCode;
    private final LatLonPoint latLonPoint;
    private final String provinceName;
    private final String cityName;
    private final String adName;
    private final String snippet;
    private final int distance;

    PoiItem(String title, String typeCode, LatLonPoint latLonPoint, String provinceName, String cityName,
            String adName, String snippet, int distance) {
        this.title = title;
        this.typeCode = typeCode;
        this.latLonPoint = latLonPoint;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getDistance() {
        return distance;
    }
}
