// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPlaces;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 关键字 POI 搜索，查 amap_places.json：名称或地址含关键字（名称命中的在前）、在查询城市内，
 * 取第 pageNum 页（0 和 1 都是第一页）的 pageSize 条；结果在主线程回调，rCode 1000。
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** type（类型编码过滤）在此替身中不用。 */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.city = city == null ? "" : city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        String keyword = query.keyword.toLowerCase(Locale.ROOT);
        List<LocalPlaces.Place> byName = new ArrayList<>();
        List<LocalPlaces.Place> byAddress = new ArrayList<>();
        for (LocalPlaces.Place place : LocalPlaces.all()) {
            // Places outside the query city are always dropped here, while AMap by default only
            // favours that city unless the query's city limit is switched on.
            if (!query.city.isEmpty() && !place.city.contains(query.city) && !query.city.contains(place.city)) continue;
            if (place.name.toLowerCase(Locale.ROOT).contains(keyword)) byName.add(place);
            else if (place.address().toLowerCase(Locale.ROOT).contains(keyword)) byAddress.add(place);
        }
        byName.addAll(byAddress);
        ArrayList<PoiItem> page = new ArrayList<>();
        int from = Math.max(0, query.pageNum - 1) * query.pageSize;
        for (int i = from; i < byName.size() && page.size() < query.pageSize; i++) page.add(byName.get(i).toPoiItem(0));
        // This stub always reports rCode 1000, unlike AMap, which passes other codes to
        // onPoiSearched when a search fails.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onPoiSearched(new PoiResult(page), 1000);
        });
    }
}
