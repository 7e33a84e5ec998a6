// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 替身内部：代替高德搜索服务器的小数据集，类路径上的 amap_places.json（北京的真实地点，GCJ-02 坐标），
 * 供 PoiSearch 和 GeocodeSearch 查询。
 */
public final class LocalPlaces {
    public static final class Place {
        public final String name, province, city, district, township, street, number, typeCode;
        public final double latitude, longitude;

        Place(JSONObject o) {
            name = o.optString("name");
            province = o.optString("province");
            city = o.optString("city");
            district = o.optString("district");
            township = o.optString("township");
            street = o.optString("street");
            number = o.optString("number");
            typeCode = o.optString("type");
            latitude = o.optDouble("lat");
            longitude = o.optDouble("lng");
        }

        /** 省市区、乡镇街道、道路门牌连起来的地址。 */
        public String address() {
            return province + city + district + township + street + number;
        }

        /** 到某点的距离（米，球面）。 */
        public double distanceTo(LatLonPoint p) {
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(p.getLatitude());
            double dLng = Math.toRadians(p.getLongitude() - longitude);
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(h));
        }

        public PoiItem toPoiItem(int distance) {
            return new PoiItem(name, typeCode, new LatLonPoint(latitude, longitude), province, city, district,
                    street + number, distance);
        }
    }

    private static List<Place> places;

    private LocalPlaces() {}

    public static synchronized List<Place> all() {
        if (places != null) return places;
        List<Place> list = new ArrayList<>();
        // Where the SDK would report a failed server search through its listener, this stub fails
        // differently. A missing resource gives a null stream, so in.read throws, and the catch
        // turns that into IllegalStateException, as it does for bad JSON. Nothing is cached then,
        // so the next call tries again.
        try (InputStream in = LocalPlaces.class.getClassLoader().getResourceAsStream("amap_places.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) list.add(new Place(array.getJSONObject(i)));
        } catch (Exception e) {
            throw new IllegalStateException("amap_places.json unreadable", e);
        }
        places = Collections.unmodifiableList(list);
        return places;
    }
}
