/*
 * Holds one navigation step and turns its polyline text into map points. The polylinePoints getter
 * parses the string again on every read and keeps no cached copy.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * 导航步骤数据类
 */
data class NavigationStep(
    val id: String = UUID.randomUUID().toString(),
    val instruction: String? = null,
    val road: String? = null,
    val distance: Int,
    val action: String? = null,
    @SerializedName("assistant_action")
    val assistantAction: String? = null,
    val polyline: String,
    val tolls: String? = null
) {
    /**
     * 解析polyline字符串（"经度,纬度;经度,纬度..."）为点列表
     */
    val polylinePoints: List<LatLng> get() {
        return polyline.split(";")
            .mapNotNull { point ->
                val coords = point.split(",")
                if (coords.size >= 2) {
                    val lng = coords[0].toDoubleOrNull()
                    val lat = coords[1].toDoubleOrNull()
                    if (lng != null && lat != null) {
                        // Pairs are written longitude first, so they are swapped here:
                        // "116.4,39.9" becomes LatLng(39.9, 116.4). Entries with fewer than two
                        // parts or a non-numeric part are dropped, so an empty polyline gives an
                        // empty list.
                        LatLng(lat, lng)
                    } else null
                } else null
            }
    }
}
