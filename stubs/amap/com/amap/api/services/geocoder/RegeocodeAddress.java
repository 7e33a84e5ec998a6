// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * 逆地理编码地址：最近地点的省/市/区/乡镇、道路门牌和格式化地址，以及半径内的兴趣点、兴趣面和道路（由近到远）。
 * 附近没有地点时各部分为空。
 */
public class RegeocodeAddress {
    private final String formatAddress, province, city, district, township;
    private final StreetNumber streetNumber;
    private final List<PoiItem> pois;
    private final List<AoiItem> aois;
    private final List<RegeocodeRoad> roads;

    RegeocodeAddress(String formatAddress, String province, String city, String district, String township,
            StreetNumber streetNumber, List<PoiItem> pois, List<AoiItem> aois, List<RegeocodeRoad> roads) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
        this.township = township;
        this.streetNumber = streetNumber;
        this.pois = pois;
        this.aois = aois;
        this.roads = roads;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public List<AoiItem> getAois() {
        return aois;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }
}
