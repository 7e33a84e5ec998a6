// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPlaces;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 逆地理编码，查 amap_places.json：半径内的地点由近到远列为 pois，其道路列为 roads；
 * 面状地点（风景名胜 11、商务住宅 12、科教文化 14、体育休闲 08）在 AOI_METRES 内的视为包含该点，列为 aois；
 * 最近一个给出地址各部分和 formatAddress；结果在主线程回调，rCode 1000。
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    /** 面状地点没有边界数据，以中心点周围这个半径（米）代替 */
    private static final double AOI_METRES = 300;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    /**
     * The context is ignored in this stub, since queries run against LocalPlaces rather than
     * AMap's network service.
     */
    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Despite the name, the whole lookup runs on the calling thread and only the callback is
     * posted to the main looper, whereas the SDK searches off the caller's thread.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        List<LocalPlaces.Place> near = new ArrayList<>();
        for (LocalPlaces.Place place : LocalPlaces.all()) {
            if (place.distanceTo(query.point) <= query.radius) near.add(place);
        }
        near.sort(Comparator.comparingDouble(p -> p.distanceTo(query.point)));
        List<PoiItem> pois = new ArrayList<>();
        List<AoiItem> aois = new ArrayList<>();
        List<RegeocodeRoad> roads = new ArrayList<>();
        List<String> roadNames = new ArrayList<>();
        for (LocalPlaces.Place place : near) {
            pois.add(place.toPoiItem((int) Math.round(place.distanceTo(query.point))));
            if (place.distanceTo(query.point) <= AOI_METRES && place.typeCode.matches("(11|12|14|08).*")) {
                aois.add(new AoiItem(place.name, 0f));
            }
            if (!place.street.isEmpty() && !roadNames.contains(place.street)) {
                roadNames.add(place.street);
                roads.add(new RegeocodeRoad(place.street));
            }
        }
        RegeocodeAddress address;
        if (near.isEmpty()) {
            address = new RegeocodeAddress("", "", "", "", "", new StreetNumber("", ""), pois, aois, roads);
        } else {
            LocalPlaces.Place p = near.get(0);
            String format = p.province + (p.city.equals(p.province) ? "" : p.city) + p.district + p.township
                    + p.street + p.number + p.name;
            address = new RegeocodeAddress(format, p.province, p.city, p.district, p.township,
                    new StreetNumber(p.street, p.number), pois, aois, roads);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(address), 1000);
        });
    }
}
